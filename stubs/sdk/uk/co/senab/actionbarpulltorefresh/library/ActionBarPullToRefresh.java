// Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh: sets up a PullToRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public final class ActionBarPullToRefresh {

    private ActionBarPullToRefresh() {
    }

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static final class SetupWizard {

        private boolean allChildrenArePullable;
        private OnRefreshListener listener;

        SetupWizard() {
        }

        /** Makes each list, scroll or web view child the layout holds at setup pullable. */
        public SetupWizard allChildrenArePullable() {
            allChildrenArePullable = true;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(allChildrenArePullable, listener);
        }
    }
}
