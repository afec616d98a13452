/*
 * Registers one default-importance channel under DEFAULT_CHANNEL_ID. Android treats creating an
 * existing channel ID again as an update, so repeat calls still leave one channel.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object NotificationChannels {
    const val DEFAULT_CHANNEL_ID = "default"

    fun createNotificationChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
                NotificationChannel(DEFAULT_CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT))
    }
}
