package unnamed;

import android.app.Activity;

/**
 * Stand-in for React Native's ReactActivity: an Activity that names its JS component, makes its
 * delegate, takes permission requests with a listener, and handles the back press that JS does not.
 */
public abstract class ReactActivity extends Activity {
    protected final ReactActivityDelegate delegate;

    protected ReactActivity() {
        delegate = createReactActivityDelegate();
    }

    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    /**
     * Abstract here, so each subclass handles it; React Native's activity passes the request to
     * its delegate.
     */
    public abstract void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);

    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }
}
