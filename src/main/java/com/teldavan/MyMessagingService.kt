/*
 * Turns incoming push messages into system notifications while the app is not in the foreground.
 * Messages without a title, or arriving while the app is visible, go to the base service instead.
 * Each notification gets a tap target and up to two action buttons, all built by
 * buildPendingIntent. Every PendingIntent carries the notification id, so the opened screen can
 * cancel the notification. An https image, when given, is fetched synchronously and shown in
 * big-picture style. Links pass through sanitizeHttpsUrl, so only https URLs with a host are used.
 */
package com.teldavan

import messaging.BaseMessagingService

import app.channel.NotificationChannelHelper

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import java.net.URL

class MyMessagingService : BaseMessagingService() {

    override fun onMessageReceived(message: Intent) {
        val data = message.extras
        val title = data?.getString("gcm.notification.title")
        // A missing bundle, or a null or blank title, leaves the message to the base class.
        if (data == null || title == null || title.isBlank()) {
            super.onMessageReceived(message)
            return
        }

        if (isAppVisible()) {
            super.onMessageReceived(message)
            return
        }

        val body = data.getString("gcm.notification.body") ?: ""

        // Masking keeps the low 31 bits of the current millisecond time, so the id is a
        // non-negative Int. Both cancel paths skip negative ids. Two messages in the same
        // millisecond share an id, and the second replaces the first.
        val nid = (System.currentTimeMillis() and 0x7FFFFFFFL).toInt()

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.initialize()
            nm.createNotificationChannel(NotificationChannelHelper.defaultChannel())
        }

        val builder = NotificationCompat.Builder(this, "teldavan_default").apply {
            setSmallIcon(R.drawable.ic_stat_notification)
            setContentTitle(title)
            setContentText(body)
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setCategory(NotificationCompat.CATEGORY_PROMO)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setAutoCancel(true)

            // A missing or non-https link becomes null. buildPendingIntent then opens MainActivity
            // without a link.
            val mainLink = sanitizeHttpsUrl(data.getString("link"))
            setContentIntent(buildPendingIntent(nid, mainLink, nid))

            // Buttons 0 and 1 use request codes nid+1 and nid+2, so FLAG_UPDATE_CURRENT does not
            // overwrite the content intent built with nid. A button is added only when both an
            // https URL and a non-blank label are present.
            for (i in 0 until 2) {
                val url = sanitizeHttpsUrl(data.getString("action_btn$i"))
                val label = data.getString("action_btn${i}_title")?.trim()
                if (url != null && !label.isNullOrEmpty()) {
                    addAction(0, label, buildPendingIntent(nid + i + 1, url, nid))
                }
            }

            // The first key holding a valid https URL wins, checked in this order.
            val imageUrl = sanitizeHttpsUrl(data.getString("gcm.notification.image"))
                ?: sanitizeHttpsUrl(data.getString("imageUrl"))
                ?: sanitizeHttpsUrl(data.getString("image"))
            var bitmap: Bitmap? = null
            if (imageUrl != null) {
                // The download blocks the calling thread, with up to 5 s each for connect and
                // read. Any exception, or data that BitmapFactory cannot decode, leaves bitmap
                // null and the notification stays plain.
                try {
                    val conn = URL(imageUrl).openConnection()
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    conn.getInputStream().use { bitmap = BitmapFactory.decodeStream(it) }
                } catch (e: Exception) { bitmap = null }
            }
            if (bitmap != null) {
                setLargeIcon(bitmap)
                setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .bigLargeIcon(null as Bitmap?)
                        .setBigContentTitle(title)
                        .setSummaryText(body)
                )
            }
        }

        nm.notify(nid, builder.build())
    }

    /**
     * A locked keyguard counts as not visible. So does a missing service or process list, which
     * sends messages down the custom notification path. The result is true only when a process
     * named after this package has foreground importance.
     */
    private fun isAppVisible(): Boolean {
        val km = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        if (km != null && km.isKeyguardLocked) return false

        val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val processes = am.runningAppProcesses ?: return false
        return processes.any {
            it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                it.processName == packageName
        }
    }

    // Links to known hosts open inside the app, all others through NotificationOpenActivity
    fun buildPendingIntent(requestCode: Int, link: String?, notificationId: Int): PendingIntent {
        val isTrusted = link?.let {
            val host = Uri.parse(it).host?.lowercase()?.trim().orEmpty()
            if (host.isEmpty() || host in trustedHosts) true
            else {
                val prefs = getSharedPreferences("teldavan_links", Context.MODE_PRIVATE)
                val stored = prefs.getStringSet("inside_hosts", emptySet())?.map { h -> h.lowercase() }?.toSet() ?: emptySet()
                host in stored
            }
        } ?: true
        val intent = if (isTrusted) {
            Intent(this, MainActivity::class.java).apply {
                action = "com.teldavan.OPEN_NOTIFICATION"
                // With CLEAR_TOP and SINGLE_TOP, a running MainActivity receives the intent in
                // onNewIntent instead of a new instance being created.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("com.teldavan.notification_id", notificationId)
                if (link != null) putExtra("com.teldavan.notification_link", link)
            }
        } else {
            Intent(this, NotificationOpenActivity::class.java).apply {
                action = "com.teldavan.OPEN_NOTIFICATION_EXTERNAL"
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                putExtra("com.teldavan.notification_id", notificationId)
                putExtra("com.teldavan.notification_link", link)
            }
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with the
        // same request code, which is why callers pass distinct codes.
        return PendingIntent.getActivity(this, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    companion object {
        @JvmField
        val trustedHosts = setOf("portal.example", "www.portal.example")

        @JvmStatic
        fun sanitizeHttpsUrl(url: String?): String? {
            val trimmed = url?.trim().orEmpty()
            if (trimmed.isEmpty()) return null
            val parsed = Uri.parse(trimmed)
            if (parsed.scheme != "https" || parsed.host.isNullOrEmpty()) return null
            return parsed.toString()
        }
    }
}
