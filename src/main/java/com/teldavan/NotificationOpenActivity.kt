/*
 * Invisible trampoline for links to untrusted hosts: it cancels the notification, hands the link
 * to whichever app handles ACTION_VIEW, and finishes at once.
 */
package com.teldavan

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class NotificationOpenActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val notificationId = intent.getIntExtra("com.teldavan.notification_id", -1)
        // The -1 default marks a missing id, so nothing is cancelled for a missing or negative id.
        if (notificationId >= 0) {
            val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(notificationId)
        }

        val link = intent.getStringExtra("com.teldavan.notification_link")
        if (!link.isNullOrBlank()) {
            try {
                val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(viewIntent)
            } catch (ignored: Exception) {
            }
        }
        finish()
    }
}
