/*
 * Hosts the React Native app in one activity that first shows a launch layout, then builds its own
 * ReactInstanceManager for a JavaScript bundle from the index.ts module path, the packaged assets
 * or a downloaded directory. Release builds subscribe to the shared BundleUpdater, and each update
 * notification stores the bundle version, tags crash reports and posts loadBundle to the main
 * thread with the downloaded path. The instance manager and root view are shared state: lifecycle,
 * back, intent, activity-result and key events reach the manager only after loadBundle has created
 * it. Pausing configures and flushes log reporting and arms a one-minute shutdown timer that the
 * next resume cancels.
 */
package de.miralor.applike

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.common.LifecycleState
import com.google.android.gms.common.api.GoogleApiClient
import io.adjoe.sdk.reactnative.RNAdjoeSdkModule
import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsNativeHelper
import java.util.Observable
import java.util.Observer
import java.util.Timer
import java.util.TimerTask
import unnamed.ActivityLogHandler
import unnamed.AppOkHttpClientFactory
import unnamed.AuthPreferences
import unnamed.BundleUpdater
import unnamed.CountDownListener
import unnamed.DefaultNewArchitectureEntryPoint
import unnamed.DefaultReactActivityDelegate
import unnamed.DeviceInfo
import unnamed.JsExecutorFactory
import unnamed.LogCategory
import unnamed.LogConfig
import unnamed.LogLevel
import unnamed.LogReporter
import unnamed.MainReactPackage
import unnamed.NotificationChannels
import unnamed.OkHttpClientProvider
import unnamed.PackageList
import unnamed.PermissionListener
import unnamed.ReactActivity
import unnamed.ReactActivityDelegate
import unnamed.ReactInstanceManager
import unnamed.ReactRootView
import unnamed.RemoteBundle
import unnamed.StartupTimer
import unnamed.UpdatePreferences

class MainActivity : ReactActivity(), Observer, CountDownListener {
	/**
	 * Null until loadBundle builds it; every handler checks it, through hasReactInstance or a null
	 * test, before forwarding to it.
	 */
	private var reactInstanceManager: ReactInstanceManager? = null
	/**
	 * Set by requestPermissions and cleared once it reports that it handled a permission result.
	 */
	private var permissionListener: PermissionListener? = null
	var bottomMessage: TextView? = null
	/**
	 * Created in onCreate and mounted by loadBundle; onDestroy unmounts it and sets it back to
	 * null, which update() treats as the app no longer running.
	 */
	private var reactRootView: ReactRootView? = null
	/**
	 * Holds the timer from the latest pause so onResume can cancel it.
	 */
	private var shutdownTimer: Timer? = null
	/**
	 * Release builds subscribe to this shared updater in onCreate, and onDestroy removes all of
	 * its observers.
	 */
	private val bundleUpdater: BundleUpdater = BundleUpdater.getInstance(this)

	/**
	 * Returns the launch layout's frame unchanged; onCreate hands it to the Adjoe module as its
	 * web view supplier.
	 */
	private fun provideWebViewLayout(layout: FrameLayout): FrameLayout {
		return layout
	}

	/**
	 * Returns the name of the main component registered from JavaScript. This is used to schedule
	 * rendering of the component.
	 */
	override fun getMainComponentName(): String {
		return "cashgiraffeProduction"
	}

	@TargetApi(Build.VERSION_CODES.M)
	override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener) {
		// Stores the listener before asking the system, so onRequestPermissionsResult can hand the
		// result back to it.
		permissionListener = listener
		requestPermissions(permissions, requestCode)
	}

	private fun recreateActivity() {
		recreate()
	}

	/**
	 * Picks how loadBundle finds JavaScript: LOCAL by the module path index.ts, ASSETS by the
	 * packaged bundle name, REMOTE by a downloaded directory.
	 */
	enum class BundleSource {
		ASSETS, REMOTE, LOCAL
	}

	/**
	 * Observer callback from BundleUpdater; the message is cast to RemoteBundle.Info, so other
	 * message types are not handled.
	 */
	override fun update(observable: Observable, message: Any) {
		if (observable !is BundleUpdater) {
			return
		}
		// A null root view means onCreate has not run yet or onDestroy has already cleared it, so
		// the update is recorded as a native exception and dropped.
		if (reactRootView == null) {
			ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(Exception("Try to update bundle while app is not running"))
			return
		}
		val version = message as RemoteBundle.Info
		// onPause reads this stored version back for log configuration and uses "0" when it is
		// absent.
		AuthPreferences.setBundleVersion(this, version.getVersion().toString())
		ReactNativeFirebaseCrashlyticsNativeHelper.setCustomKey("bundle-version",
				version.getVersion().toString())
		if (version.getExperiment() != null) {
			ReactNativeFirebaseCrashlyticsNativeHelper.setCustomKey("bundle-experiment",
					version.getExperiment())
		}
		LogReporter.instance().reportLog(
				"Load bundle Version: " + version.getVersion() + "; Experiment: " + version.getExperiment(),
				LogCategory.DEFAULT, LogLevel.INFO, null)
		// Posted to the main looper because loadBundle asserts the UI thread, and update runs on
		// whichever thread notifies the observers.
		Handler(Looper.getMainLooper()).post { loadRemoteBundle(this, version) }
	}

	/**
	 * Back presses that reach the default handler send the task to the background instead of
	 * finishing the activity.
	 */
	override fun invokeDefaultOnBackPressed() {
		moveTaskToBack(true)
	}

	private fun loadLocalBundle(activity: MainActivity) {
		activity.loadBundle(BundleSource.LOCAL, null)
	}

	private fun loadAssetsBundle(activity: MainActivity) {
		activity.loadBundle(BundleSource.ASSETS, null)
	}

	private fun loadRemoteBundle(activity: MainActivity, event: RemoteBundle.Info) {
		activity.loadBundle(BundleSource.REMOTE, event.getPath())
	}

	/**
	 * Builds a fresh ReactInstanceManager for the chosen source, starts the main component in the
	 * existing root view and makes that view the content in place of the launch layout; it must
	 * run on the UI thread.
	 */
	private fun loadBundle(source: BundleSource, path: String?) {
		UiThreadUtil.assertOnUiThread()
		// Starts from the host's package list and appends MainReactPackage, mirroring
		// MainApplication.getPackages.
		val packages = PackageList((application as MainApplication).reactNativeHost).getPackages()
		packages.add(MainReactPackage())
		// Set up the react instance manager for the chosen bundle source
		val builder = ReactInstanceManager.builder()
				.setJavaScriptExecutorFactory(JsExecutorFactory())
				.setApplication(application)
				.setCurrentActivity(this)
				.addPackages(packages)
				.setUseDeveloperSupport(isDeveloperBuild)
				.setInitialLifecycleState(LifecycleState.RESUMED)
		if (source == BundleSource.LOCAL) {
			builder.setJSMainModulePath("index.ts")
		} else if (source == BundleSource.ASSETS) {
			builder.setBundleAssetName("index.android.bundle")
		} else {
			// REMOTE: path is the downloaded directory, so a path of /data/b resolves to
			// /data/b/main.jsbundle.
			builder.setJSBundleFile("$path/main.jsbundle")
		}
		reactInstanceManager = builder.build()
		if (isDeveloperBuild) {
			// Development builds wait before starting the app
			Thread.sleep(6000)
		}
		// The root view must already exist; onCreate creates it before it posts or subscribes to
		// any bundle load.
		reactRootView!!.startReactApplication(reactInstanceManager, mainComponentName, null)
		setContentView(reactRootView)
		if (reactInstanceManager != null) {
			// Resuming the host right away matches the RESUMED initial lifecycle state set on the
			// builder.
			reactInstanceManager!!.onHostResume(this, this)
		}
	}

	override fun createReactActivityDelegate(): ReactActivityDelegate {
		return DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.getFabricEnabled())
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// The result goes to the React instance first, so modules waiting on it still receive it
		// even when the request code below recreates the activity.
		if (hasReactInstance()) {
			reactInstanceManager!!.onActivityResult(this, requestCode, resultCode, data)
		}
		// For this request code, OK and canceled both recreate the activity so it restarts from
		// onCreate; any other result is recorded and the activity finishes.
		if (requestCode == 9881) {
			/*
				A problem on Google Play services is solved

				Attempting recreation to ensure that everything is right
			 */
			try {
				when (resultCode) {
					Activity.RESULT_OK -> {
						recreateActivity()
					}

					Activity.RESULT_CANCELED -> {
						recreateActivity()
					}

					else -> {
						ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(
								Exception("Unknown result during user recoverable problem with connecting to google play services " +
										"Result code: $resultCode"))
						finish()
					}
				}
			} catch (e: Exception) {
				ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(
						Exception("Error during GooglePlay services problem resolved", e))
				finish()
			}
		}
	}

	override fun onBackPressed() {
		// Back presses go to the React instance when one exists, otherwise to the base activity.
		if (hasReactInstance()) {
			reactInstanceManager!!.onBackPressed()
		} else {
			super.onBackPressed()
		}
	}

	override fun onCountDownFinished() {
		// Replaces the launch screen's bottom text with a slow-loading notice and fades it in.
		bottomMessage!!.text = getString(R.string.bundle_loading_takes_more_than_15_seconds_message)
		bottomMessage!!.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in))
	}

	public override fun onCreate(savedInstanceState: Bundle?) {
		// Passing null discards any saved state, so the activity always starts fresh instead of
		// restoring views or fragments.
		super.onCreate(null)
		val currentAPIVersion = Build.VERSION.SDK_INT
		window.statusBarColor = resources.getColor(R.color.primary_dark)
		val startupTimer = StartupTimer.getInstance()
		OkHttpClientProvider.setOkHttpClientFactory(AppOkHttpClientFactory(this))
		startupTimer!!.setStartTime()
		// Setup a basic loading screen
		setContentView(R.layout.launch_screen)
		bottomMessage = findViewById(R.id.bottom_message)
		val webViewLayout = findViewById<FrameLayout>(R.id.webview_layout)
		RNAdjoeSdkModule.setWebViewSupplier { provideWebViewLayout(webViewLayout) }
		RNAdjoeSdkModule.setPhoneVerificationSupplier(object : RNAdjoeSdkModule.PhoneVerificationSupplier {
			override fun getActivity(): Activity {
				return this@MainActivity
			}

			override fun getGoogleApiClient(): GoogleApiClient? {
				return null
			}

			override fun getFragmentActivity(): FragmentActivity? {
				return null
			}
		})
		// A zero result from the check is recorded as unavailable Play services, and startup
		// continues either way.
		if (DeviceInfo.checkPlayServices(this) == 0) {
			ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(Exception("Play services are unavailable"))
		}
		// Notification channels exist only from API 26 (O), so older devices skip creating them.
		if (currentAPIVersion >= Build.VERSION_CODES.O) {
			NotificationChannels.createNotificationChannels(this)
		}
		reactRootView = ReactRootView(this)
		// Developer builds load from the module path and preview builds from packaged assets, both
		// posted so they run after onCreate returns; release builds wait for BundleUpdater to call
		// update().
		if (isDeveloperBuild) {
			Handler(Looper.getMainLooper()).post { loadLocalBundle(this) }
		} else if (isPreviewBuild) {
			Handler(Looper.getMainLooper()).post { loadAssetsBundle(this) }
		} else {
			// Clearing the flag before the check keeps onResume from recreating right away; if the
			// flag is set to true later, the next resume recreates the activity and checks again.
			UpdatePreferences.setCheckForUpdate(applicationContext, false)
			bundleUpdater.addObserver(this)
			bundleUpdater.checkForUpdate(applicationContext)
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		if (reactRootView != null) {
			reactRootView!!.unmountReactApplication()
			reactRootView = null
		}
		// Removing all observers means an update that arrives late never reaches a destroyed
		// activity.
		bundleUpdater.deleteObservers()
		if (hasReactInstance()) {
			reactInstanceManager!!.onHostDestroy(this)
			reactInstanceManager!!.destroy()
		}
	}

	override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
		// In developer builds the menu key reloads JavaScript through the dev support manager.
		if (isDeveloperBuild && keyCode == KeyEvent.KEYCODE_MENU) {
			if (reactInstanceManager != null) {
				reactInstanceManager!!.devSupportManager.handleReloadJS()
				return true
			}
		}
		return super.onKeyUp(keyCode, event)
	}

	override fun onNewIntent(intent: Intent) {
		if (hasReactInstance()) {
			reactInstanceManager!!.onNewIntent(intent)
		} else {
			super.onNewIntent(intent)
		}
		// The new intent becomes the activity's intent whether or not React handled it.
		setIntent(intent)
	}

	override fun onPause() {
		// Log configuration is rebuilt on each pause from the stored advertising id, bundle
		// version, user id and token, with "0" or empty text when a preference returns null, and
		// then cached logs are sent before the React host pauses.
		val adid = AuthPreferences.getAdvertisingId(applicationContext)
		var bundleVersion = AuthPreferences.getBundleVersion(applicationContext, "0")
		bundleVersion = bundleVersion ?: "0"
		var user = AuthPreferences.getUserId(applicationContext, "")
		user = user ?: ""
		var token = AuthPreferences.getValue(applicationContext, "token", "")
		token = token ?: ""
		// The component name literal does not contain Sandbox, so the production URL is chosen and
		// debug is false.
		val baseUrl: String = if ("cashgiraffeProduction".contains("Sandbox")) {
			LogConfig.sandboxUrl
		} else {
			LogConfig.prodUrl
		}
		val debug = "cashgiraffeProduction".contains("Sandbox")
		val autoSend = true
		LogConfig.configure(adid, "app.example", "510", bundleVersion, user, token, baseUrl, debug, autoSend, ActivityLogHandler(this))
		LogReporter.instance().reportCachedLogs()
		super.onPause()
		if (reactInstanceManager != null) {
			reactInstanceManager!!.onHostPause(this)
		}
		val shutdownTask = ShutdownTask()
		// 60L * 1000 = 60,000 ms, so cached-log shutdown runs one minute after each pause, with a
		// new Timer per pause that the next resume cancels.
		shutdownTimer = Timer()
		shutdownTimer!!.schedule(shutdownTask, 60L * 1000)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// The listener is cleared only when it reports the result handled; otherwise it stays set
		// for later results.
		if (permissionListener != null &&
				permissionListener!!.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
			permissionListener = null
		}
	}

	override fun onResume() {
		super.onResume()
		// Cancelling the previous pause's timer stops its delayed log shutdown when the user
		// returns within a minute.
		shutdownTimer?.cancel()
		if (hasReactInstance()) {
			reactInstanceManager!!.onHostResume(this, this)
		}
		if (isPreviewBuild) {
			Toast.makeText(this, "This is a preview build", Toast.LENGTH_SHORT).show()
		}
		// Release builds recreate the activity whenever the update flag is set, which reruns
		// onCreate and its update check.
		if (!isDeveloperBuild && !isPreviewBuild && UpdatePreferences.shouldCheckForUpdate(applicationContext)) {
			recreateActivity()
		}
	}

	/**
	 * Returns whether the manager exists and logs a warning with a NullPointerException attached
	 * for the stack trace when it does not; callers use !! only after a true result.
	 */
	private fun hasReactInstance(): Boolean {
		if (reactInstanceManager != null) {
			return true
		}
		Log.w("MA", "Could not get react instance manager",
				NullPointerException("mReactInstanceManager is null"))
		return false
	}

	/**
	 * Runs on the timer's thread one minute after a pause, shuts down the log reporter and cancels
	 * itself.
	 */
	private class ShutdownTask : TimerTask() {
		override fun run() {
			LogReporter.instance().onDestroy()
			cancel()
		}
	}

	companion object {
		// Build type flags; both are off in this build
		val isDeveloperBuild: Boolean
			get() = false

		val isPreviewBuild: Boolean
			get() = false
	}
}
