/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout (uk.co.senab.actionbarpulltorefresh.library,
 * named c.a.a.a.a.h in this app; the library is not on Maven Central). It does the work with the
 * support library's SwipeRefreshLayout: a pull on its content, while none of the content can scroll
 * up any more, starts a refresh and tells the listener; a() (setRefreshComplete) ends it.
 */
package c.a.a.a.a;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

public class h extends SwipeRefreshLayout {

    public h(Context context) {
        super(context);
    }

    /** setRefreshComplete: the refresh has ended. */
    public void a() {
        setRefreshing(false);
    }

    /** The content may be pulled only when no view in it can scroll up. */
    @Override
    public boolean canChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            if (scrollsUp(getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean scrollsUp(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (scrollsUp(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
