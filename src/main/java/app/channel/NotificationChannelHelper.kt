/*
 * Builds one high-importance notification channel on the first initialize call and returns it;
 * defaultChannel throws NullPointerException if initialize never ran.
 */
package app.channel

import android.app.NotificationChannel
import android.app.NotificationManager

object NotificationChannelHelper {
    private var channel: NotificationChannel? = null

    fun initialize() {
        if (channel == null) {
            channel = NotificationChannel("teldavan_default", "Notifications", NotificationManager.IMPORTANCE_HIGH)
        }
    }

    fun defaultChannel(): NotificationChannel = channel!!
}
