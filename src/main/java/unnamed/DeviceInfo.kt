/*
 * Reads device facts from the package manager and secure settings on the caller's thread.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

object DeviceInfo {
    private const val PLAY_SERVICES_PACKAGE = "com.google.android.gms"

    /** 1 when Play services are installed, else 0. */
    fun checkPlayServices(activity: Activity): Int = try {
        activity.packageManager.getPackageInfo(PLAY_SERVICES_PACKAGE, 0)
        1
    } catch (e: PackageManager.NameNotFoundException) {
        0
    }

    fun readAndroidId(context: Context): String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
