/*
 * Sets up the application process with a React Native host that uses the autolinked packages plus
 * MainReactPackage, Hermes on and the new architecture off. Native startup is skipped when the
 * process belongs to the Adjoe SDK.
 */
package de.miralor.applike

import android.app.Application
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.soloader.SoLoader
import io.adjoe.sdk.reactnative.RNAdjoeSdkModule
import unnamed.AppConfigurator
import unnamed.MainReactPackage
import unnamed.PackageList
import unnamed.ReactApplication
import unnamed.ReactNativeFlipper
import unnamed.ReactNativeHost
import unnamed.ReactPackage

class MainApplication : Application(), ReactApplication {

	override val reactNativeHost: ReactNativeHost =
		object : DefaultReactNativeHost(this) {
			override fun getPackages(): List<ReactPackage> {
				val packages = PackageList(this).packages
				packages.add(MainReactPackage())
				return packages
			}

			override fun getUseDeveloperSupport(): Boolean {
				return false
			}

			override fun getJSMainModuleName(): String {
				return "index.ts"
			}

			override val isNewArchEnabled: Boolean
				get() = false
			override val isHermesEnabled: Boolean
				get() = true
		}

	override fun onCreate() {
		super.onCreate()
		// The Adjoe process returns before native library loading, Flipper and app configuration,
		// so none of those run there.
		if (RNAdjoeSdkModule.isAdjoeProcess()) {
			return
		}
		SoLoader.init(this, false)
		ReactNativeFlipper.initializeFlipper(this,
				reactNativeHost.reactInstanceManager)
		AppConfigurator().configure(this)
	}
}
