package unnamed

import android.app.Application
import com.facebook.react.common.LifecycleState

/**
 * Stand-in for React Native's ReactNativeHost: makes the app's ReactInstanceManager from its
 * packages and settings on first use.
 */
abstract class ReactNativeHost(protected val application: Application) {
    private var instanceManager: ReactInstanceManager? = null

    abstract fun getPackages(): List<ReactPackage>

    abstract fun getUseDeveloperSupport(): Boolean

    open fun getJSMainModuleName(): String = "index.android"

    /**
     * Sets no bundle here; React Native's host also passes a bundle file or asset name.
     */
    val reactInstanceManager: ReactInstanceManager
        get() = instanceManager ?: ReactInstanceManager.builder()
                    .setApplication(application)
                    .setJSMainModulePath(getJSMainModuleName())
                    .setUseDeveloperSupport(getUseDeveloperSupport())
                    .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
                    .addPackages(getPackages())
                    .build()
                    .also { instanceManager = it }
}
