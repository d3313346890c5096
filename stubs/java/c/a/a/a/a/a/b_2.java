/*
 * Stand-in for ActionBar-PullToRefresh's OnRefreshListener
 * (uk.co.senab.actionbarpulltorefresh.library.listeners, named c.a.a.a.a.a.b_2 in this app; the
 * library is not on Maven Central): onRefreshStarted(View) is a(View).
 */
package c.a.a.a.a.a;

import android.view.View;

public interface b_2 {

    /** onRefreshStarted: a pull on the view started a refresh. */
    void a(View view);
}
