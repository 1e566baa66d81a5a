/*
 * Robolectric tests pin down MainActivity's behaviour. At launch it forces night mode, moves
 * GuardState.mode to 2 and holds a method channel. An OPEN_NOTIFICATION intent cancels the
 * notification named by its id and loads its link through that channel. The file also covers the
 * download request builder and the WebView search helpers. The page is read from the WebView that
 * findWebView finds under the decor view; its url stays null until a link is loaded. GuardState is
 * static, so tests that depend on it set mode to 0 first and clear references in a finally block.
 */
package com.teldavan

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Environment
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import state.GuardState

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!

    /**
     * A null link or id leaves that extra out entirely, so tests can reach the paths where the
     * extra is missing.
     */
    private fun open(link: String?, id: Int?) = Intent(app, MainActivity::class.java).apply {
        action = "com.teldavan.OPEN_NOTIFICATION"
        if (link != null) putExtra("com.teldavan.notification_link", link)
        if (id != null) putExtra("com.teldavan.notification_id", id)
    }

    /**
     * The non-null assertion relies on the activity's content always holding a WebView; a null
     * result means no link was loaded.
     */
    private fun page(activity: MainActivity) = MainActivity.findWebView(activity.window.decorView)!!.url

    @Test
    fun launcherStartsInNightModeWithChannel() {
        // Starting from 0 makes the later check for 2 prove that launch itself set the mode.
        GuardState.mode = 0
        val launch = app.packageManager.getLaunchIntentForPackage("com.teldavan")
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val uiMode = activity.resources.configuration.uiMode
        assertEquals(Configuration.UI_MODE_NIGHT_YES, uiMode and Configuration.UI_MODE_NIGHT_MASK)
        // Only the night bits change: the type bits (for example UI_MODE_TYPE_NORMAL) must match
        // the application's own configuration.
        assertEquals(app.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK, uiMode and Configuration.UI_MODE_TYPE_MASK)
        assertEquals(2, GuardState.mode)
        assertNotNull(activity.methodChannel)
    }

    @Test
    fun liveGuardReferenceStopsStart() {
        GuardState.mode = 0
        // The application outlives the test, so this reference stays live and setup is expected to
        // fail with ClassCastException; clearing it in finally keeps later tests from failing the
        // same way.
        GuardState.references.add(WeakReference(app))
        try {
            assertThrows(ClassCastException::class.java) { Robolectric.buildActivity(MainActivity::class.java).setup() }
        } finally {
            GuardState.references.clear()
        }
    }

    @Test
    fun coldStartFromNotificationOpensLink() {
        // Notification 5 is posted first so the cancel by id is visible as an empty manager
        // afterwards.
        nm.notify(5, Notification())
        val activity = Robolectric.buildActivity(MainActivity::class.java, open("https://portal.example/a", 5)).setup().get()
        assertEquals(0, shadowOf(nm).size())
        assertEquals("https://portal.example/a", page(activity))
        // Once the link is loaded it must not linger as a pending link.
        assertNull(activity.pendingLink)
    }

    @Test
    fun notificationWhileRunningOpensLink() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        nm.notify(6, Notification())
        // A running activity receives the link through onNewIntent rather than onCreate.
        controller.newIntent(open("https://portal.example/b", 6))
        assertEquals(0, shadowOf(nm).size())
        assertEquals("https://portal.example/b", page(controller.get()))
    }

    @Test
    fun otherActionOrBlankLinkOpensNothing() {
        // The link extra alone does nothing without the OPEN_NOTIFICATION action.
        val other = Intent(app, MainActivity::class.java).putExtra("com.teldavan.notification_link", "https://portal.example/c")
        assertNull(page(Robolectric.buildActivity(MainActivity::class.java, other).setup().get()))
        // A blank link (" ") at cold start and an empty one ("") through a new intent both leave
        // the page unloaded.
        val controller = Robolectric.buildActivity(MainActivity::class.java, open(" ", null)).setup()
        controller.newIntent(open("", null))
        assertNull(page(controller.get()))
    }

    @Test
    fun negativeOrMissingIdCancelsNothing() {
        nm.notify(7, Notification())
        // Id -1 and a missing id both leave notification 7 active, so the count stays 1.
        val controller = Robolectric.buildActivity(MainActivity::class.java, open(null, -1)).setup()
        controller.newIntent(open("https://portal.example/d", null))
        assertEquals(1, shadowOf(nm).size())
    }

    @Test
    fun withoutChannelNewestLinkWaits() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // With no channel, links are kept rather than loaded, and the second link replaces the
        // first instead of queueing behind it.
        controller.get().methodChannel = null
        controller.newIntent(open("https://portal.example/e", null))
        controller.newIntent(open("https://portal.example/f", null))
        assertEquals("https://portal.example/f", controller.get().pendingLink)
        assertNull(page(controller.get()))
    }

    @Test
    fun downloadRequestGoesToPublicOrOwnDownloads() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // true targets the shared public Downloads folder, false the app's own external Downloads
        // folder; both keep the file name as the title and the apk mime type.
        val public = shadowOf(activity.buildDownloadRequest("https://portal.example/app.apk", "app.apk", true))
        assertEquals("app.apk", public.title)
        assertEquals("application/vnd.android.package-archive", public.mimeType)
        assertEquals(Uri.fromFile(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app.apk")), public.destination)
        val own = shadowOf(activity.buildDownloadRequest("https://portal.example/app.apk", "app.apk", false))
        assertEquals(Uri.fromFile(File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk")), own.destination)
    }

    @Test
    fun webViewHelpersSearchDepthFirst() {
        val first = WebView(app)
        val second = WebView(app)
        // Tree: LinearLayout[FrameLayout[TextView, first], second]. Depth-first search finds first
        // although second sits at a shallower level.
        val root = LinearLayout(app).apply {
            addView(FrameLayout(app).apply { addView(TextView(app)); addView(first) })
            addView(second)
        }
        assertSame(first, MainActivity.findWebView(root))
        // disableZoom turns off zoom on every WebView in the tree and returns true only if it
        // found at least one.
        assertTrue(MainActivity.disableZoom(root))
        for (view in listOf(first, second)) {
            assertFalse(view.settings.supportZoom())
            assertFalse(view.settings.builtInZoomControls)
            assertFalse(view.settings.displayZoomControls)
        }
        // A single non-WebView view gives null, and a layout without WebViews gives false.
        assertNull(MainActivity.findWebView(TextView(app)))
        assertFalse(MainActivity.disableZoom(LinearLayout(app)))
    }
}
