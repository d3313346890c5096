/*
 * Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh and its SetupWizard
 * (uk.co.senab.actionbarpulltorefresh.library, named c.a.a.a.a.a_2 in this app; the library is not
 * on Maven Central). from(activity) (a) starts a setup; insertLayoutInto (a(ViewGroup)),
 * allChildrenArePullable (a()), listener (a(listener)) and setup (a(layout)) put the layout (h)
 * around the group's children and connect its refresh to the listener.
 */
package c.a.a.a.a;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class a_2 {

    /** from(Activity) */
    public static SetupWizard a(Activity activity) {
        // The activity is ignored here; the library uses it to show its refresh header in the
        // action bar.
        return new SetupWizard();
    }

    public static final class SetupWizard {
        private ViewGroup group;
        private boolean allPullable;
        private c.a.a.a.a.a.b_2 listener;

        /** insertLayoutInto: the layout goes into this group, around the group's children. */
        public SetupWizard a(ViewGroup viewGroup) {
            group = viewGroup;
            return this;
        }

        /** allChildrenArePullable */
        public SetupWizard a() {
            allPullable = true;
            return this;
        }

        /** listener: told when a pull starts a refresh. */
        public SetupWizard a(c.a.a.a.a.a.b_2 refreshListener) {
            listener = refreshListener;
            return this;
        }

        /** setup: moves the group's children into the layout and puts the layout into the group. */
        public void a(final h layout) {
            if (group != null) {
                // SwipeRefreshLayout handles a single child, so the children move into one frame.
                FrameLayout content = new FrameLayout(group.getContext());
                while (group.getChildCount() > 0) {
                    View child = group.getChildAt(0);
                    group.removeViewAt(0);
                    content.addView(child);
                }
                layout.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                group.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            layout.setEnabled(allPullable);
            layout.setOnRefreshListener(new h.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (listener != null) {
                        listener.a(layout);
                    }
                }
            });
        }
    }
}
