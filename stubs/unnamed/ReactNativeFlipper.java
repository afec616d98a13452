package unnamed;

import android.content.Context;

/**
 * Stand-in for the Flipper desktop debugger's hook: as in a release build, it does nothing.
 */
public class ReactNativeFlipper {
    public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
    }
}
