package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.common.LifecycleState;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's ReactInstanceManager, which runs the JS bundle in a native JS engine
 * that no JVM loads. It keeps what it was built with and follows its host activity's lifecycle.
 */
public class ReactInstanceManager {
    public final Application application;
    public final String jsBundleFile;
    public final String bundleAssetName;
    public final String jsMainModulePath;
    public final List<ReactPackage> packages;
    public final boolean useDeveloperSupport;
    private final DevSupportManager devSupportManager = new DevSupportManager();
    private LifecycleState lifecycleState;
    private Activity currentActivity;
    private ReactActivity backButtonHandler;
    private Intent lastIntent;

    private ReactInstanceManager(Builder builder) {
        application = builder.application;
        jsBundleFile = builder.jsBundleFile;
        bundleAssetName = builder.bundleAssetName;
        jsMainModulePath = builder.jsMainModulePath;
        packages = builder.packages;
        useDeveloperSupport = builder.useDeveloperSupport;
        lifecycleState = builder.initialLifecycleState;
        currentActivity = builder.currentActivity;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void onHostResume(Activity activity, ReactActivity defaultBackButtonHandler) {
        currentActivity = activity;
        backButtonHandler = defaultBackButtonHandler;
        lifecycleState = LifecycleState.RESUMED;
    }

    /**
     * Ignores activity; React Native's manager fails an assertion unless it is the current
     * activity.
     */
    public void onHostPause(Activity activity) {
        lifecycleState = LifecycleState.BEFORE_RESUME;
    }

    public void onHostDestroy(Activity activity) {
        if (activity == currentActivity) {
            currentActivity = null;
            backButtonHandler = null;
            lifecycleState = LifecycleState.BEFORE_CREATE;
        }
    }

    /** No JS runtime runs here to release, so the manager only lets go of its host. */
    public void destroy() {
        onHostDestroy(currentActivity);
    }

    /** No JS back handler runs here, so the press goes back to the activity as RN does then. */
    public void onBackPressed() {
        if (backButtonHandler != null) {
            backButtonHandler.invokeDefaultOnBackPressed();
        }
    }

    public void onNewIntent(Intent intent) {
        // Only kept here; React Native's manager passes the intent on to the running JS context
        // and its listeners.
        lastIntent = intent;
    }

    /** No JS module listens for activity results here. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public DevSupportManager getDevSupportManager() {
        return devSupportManager;
    }

    public LifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public Intent getLastIntent() {
        return lastIntent;
    }

    public static class Builder {
        private Application application;
        private Activity currentActivity;
        private String jsBundleFile;
        private String bundleAssetName;
        private String jsMainModulePath;
        private final List<ReactPackage> packages = new ArrayList<>();
        private boolean useDeveloperSupport;
        private LifecycleState initialLifecycleState;

        /**
         * Ignores the factory; React Native's builder keeps it to start the JS engine.
         */
        public Builder setJavaScriptExecutorFactory(JsExecutorFactory factory) {
            return this;
        }

        public Builder setApplication(Application application) {
            this.application = application;
            return this;
        }

        public Builder setCurrentActivity(Activity activity) {
            currentActivity = activity;
            return this;
        }

        public Builder addPackages(List<ReactPackage> packages) {
            this.packages.addAll(packages);
            return this;
        }

        public Builder setUseDeveloperSupport(boolean useDeveloperSupport) {
            this.useDeveloperSupport = useDeveloperSupport;
            return this;
        }

        public Builder setInitialLifecycleState(LifecycleState state) {
            initialLifecycleState = state;
            return this;
        }

        public Builder setJSMainModulePath(String path) {
            jsMainModulePath = path;
            return this;
        }

        public Builder setBundleAssetName(String name) {
            bundleAssetName = name;
            return this;
        }

        public Builder setJSBundleFile(String file) {
            jsBundleFile = file;
            return this;
        }

        /**
         * Checks nothing; React Native's build() throws when no application is set, or when
         * neither a bundle nor developer support is given.
         */
        public ReactInstanceManager build() {
            return new ReactInstanceManager(this);
        }
    }
}
