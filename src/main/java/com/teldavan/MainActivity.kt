/*
 * Routes notification taps into a page shown in a WebView. Each incoming intent has its link read
 * and its notification cancelled, and the link is sent as an "open" call over a MethodChannel
 * bound to the first WebView in the window. onCreate holds the link in pendingLink until the
 * channel exists. onNewIntent sends it directly, or stores it when no channel is present. The
 * activity also forces a night-mode configuration onto its base context and can build download
 * requests for APK files.
 */
package com.teldavan

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import state.GuardState

import bridge.MethodChannel

import base.BaseActivity

class MainActivity : BaseActivity() {

    @JvmField
    var pendingLink: String? = null
    @JvmField
    var methodChannel: MethodChannel? = null
    @JvmField
    val firstCode = 205855501
    @JvmField
    val secondCode = 205855502

    override fun attachBaseContext(newBase: Context) {
        val config = Configuration(newBase.resources.configuration)
        // Only the night bits of uiMode are cleared and set to NIGHT_YES, so the UI-type bits
        // survive and resources resolve as night whatever the system setting is.
        config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_YES
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Force the shared mode to 2; no registered reference is expected to be alive
        if (GuardState.mode != 2) {
            GuardState.mode = 2
            synchronized(GuardState.lock) {
                val iterator = GuardState.references.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next().get() != null) {
                        throw ClassCastException()
                    }
                }
            }
        }
        // Both helpers remove the extras they read from this Intent object, so later reads of the
        // same object find neither the link nor the id.
        pendingLink = extractNotificationLink(intent)
        cancelNotificationFrom(intent)
        super.onCreate(savedInstanceState)
        // findWebView searches the decor view depth-first, and the !! throws if the window holds
        // no WebView after super.onCreate.
        methodChannel = MethodChannel(findWebView(window.decorView)!!)
        pendingLink?.let { methodChannel?.invokeMethod("open", it, null) }
        pendingLink = null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newer intent instead of the one the activity was
        // created with.
        setIntent(intent)
        cancelNotificationFrom(intent)
        val link = extractNotificationLink(intent) ?: return
        // When no channel exists yet, the link is kept in pendingLink rather than dropped.
        methodChannel?.invokeMethod("open", link, null) ?: run { pendingLink = link }
    }

    fun cancelNotificationFrom(intent: Intent?) {
        if (intent?.action != "com.teldavan.OPEN_NOTIFICATION") return
        // The hasExtra check separates a missing id from the -1 default, and a negative id is
        // never cancelled. The extra is removed, so repeated calls on the same intent cancel at
        // most once.
        if (!intent.hasExtra("com.teldavan.notification_id")) return
        val id = intent.getIntExtra("com.teldavan.notification_id", -1)
        intent.removeExtra("com.teldavan.notification_id")
        if (id >= 0) {
            val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(id)
        }
    }

    /**
     * Returns the request without enqueueing it. With publicDownloads true, a fileName of
     * "app.apk" lands in the shared Downloads folder. With false, it lands in the app's own
     * external files Downloads subfolder.
     */
    fun buildDownloadRequest(url: String, fileName: String, publicDownloads: Boolean): DownloadManager.Request {
        val request = DownloadManager.Request(Uri.parse(url))
            .setMimeType("application/vnd.android.package-archive")
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
        if (publicDownloads) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        } else {
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
        }
        return request
    }

    companion object {
        const val initialCount = 0

        @JvmStatic
        fun findWebView(view: View?): WebView? {
            if (view is WebView) return view
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    val found = findWebView(view.getChildAt(i))
                    if (found != null) return found
                }
            }
            return null
        }

        // Returns true if at least one WebView was found in the hierarchy
        @JvmStatic
        fun disableZoom(view: View?): Boolean {
            if (view is WebView) {
                view.settings.setSupportZoom(false)
                view.settings.builtInZoomControls = false
                view.settings.displayZoomControls = false
                return true
            }
            if (view is ViewGroup) {
                var disabled = false
                for (i in 0 until view.childCount) {
                    if (disableZoom(view.getChildAt(i))) {
                        disabled = true
                    }
                }
                return disabled
            }
            return false
        }

        @JvmStatic
        fun extractNotificationLink(intent: Intent?): String? {
            if (intent?.action != "com.teldavan.OPEN_NOTIFICATION") return null
            val link = intent.getStringExtra("com.teldavan.notification_link")
            intent.removeExtra("com.teldavan.notification_link")
            return if (link.isNullOrBlank()) null else link
        }
    }
}
