package unnamed;

import android.app.Activity;

/**
 * Stand-in for React Native's ReactActivityDelegate: what a ReactActivity hosts.
 */
public class ReactActivityDelegate {
    protected final Activity activity;
    protected final String mainComponentName;

    /**
     * Only stores its arguments; React Native's delegate also drives the root view through the
     * activity's lifecycle.
     */
    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }
}
