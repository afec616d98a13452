/*
 * The application start hook; its only step is StartupTimer.configure.
 */
package unnamed

import android.app.Application

/** Sets up the app-level singletons when the application starts. */
class AppConfigurator {
    fun configure(app: Application) {
        StartupTimer.configure()
    }
}
