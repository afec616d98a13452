package unnamed;

import android.app.Activity;

/**
 * Stand-in for React Native's DefaultReactActivityDelegate: the delegate with the Fabric switch.
 */
public class DefaultReactActivityDelegate extends ReactActivityDelegate {
    protected final boolean fabricEnabled;

    public DefaultReactActivityDelegate(Activity activity, String mainComponentName, boolean fabricEnabled) {
        super(activity, mainComponentName);
        // Only stored here; React Native's delegate uses it to render through Fabric.
        this.fabricEnabled = fabricEnabled;
    }
}
