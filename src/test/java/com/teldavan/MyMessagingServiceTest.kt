/*
 * Robolectric tests deliver one message per start command to MyMessagingService and inspect the
 * single notification it posts. They check the text, buttons, icon, auto-cancel flag, channel and
 * tap targets, plus URL filtering, inside and outside link routing and the big-picture image.
 * Every test starts with the keyguard locked, which stands for the app being behind; unlocking it
 * shows that an app in front gets nothing. HTTPS fetches go to the companion's URL handler, which
 * records each URL and serves only b.png.
 */
package com.teldavan

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun putAppBehind() {
        // Runs before each test, so tests that need the app in front must unlock the keyguard
        // themselves.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    /**
     * Each pair becomes a string extra on the start intent; the result is null when no
     * notification, or more than one, is active.
     */
    private fun deliver(vararg extras: Pair<String, String>): Notification? {
        val message = Intent().putExtras(Bundle().apply { extras.forEach { putString(it.first, it.second) } })
        Robolectric.buildService(MyMessagingService::class.java, message).create().startCommand(0, 1)
        return nm.activeNotifications.singleOrNull()?.notification
    }

    /**
     * An action of -1 selects the tap intent; any other value selects the button at that index.
     */
    private fun target(notification: Notification, action: Int = -1): Intent =
        shadowOf(if (action < 0) notification.contentIntent else notification.actions[action].actionIntent).savedIntent

    @Test
    fun messageBecomesNotification() {
        // Buttons come from action_btnN with action_btnN_title and appear in index order: btn0
        // becomes Read and btn1 becomes Later.
        val posted = deliver(
            "gcm.notification.title" to "Hello", "gcm.notification.body" to "World",
            "link" to "https://portal.example/news",
            "action_btn0" to "https://portal.example/a", "action_btn0_title" to "Read",
            "action_btn1" to "https://portal.example/b", "action_btn1_title" to "Later",
        )!!
        assertEquals("Hello", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("World", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Read", "Later"), posted.actions.map { it.title.toString() })
        assertEquals(R.drawable.ic_stat_notification, posted.smallIcon.resId)
        assertTrue(posted.flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals("teldavan_default", posted.channelId)
        val tap = target(posted)
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("https://portal.example/news", tap.getStringExtra("com.teldavan.notification_link"))
        // The tap carries the id the notification was posted under, which MainActivity uses to
        // cancel it.
        assertEquals(nm.activeNotifications.single().id, tap.getIntExtra("com.teldavan.notification_id", -1))
    }

    @Test
    fun sanitizeHttpsUrlKeepsOnlyHttpsWithHost() {
        assertEquals("https://portal.example/x", MyMessagingService.sanitizeHttpsUrl("  https://portal.example/x "))
        for (bad in listOf("http://portal.example/x", " ", null, "https:///x")) {
            assertNull(MyMessagingService.sanitizeHttpsUrl(bad))
        }
    }

    @Test
    fun linkHostChoosesInsideOrOutside() {
        // commit() writes synchronously, so the host set is stored before delivery reads it.
        app.getSharedPreferences("teldavan_links", Context.MODE_PRIVATE).edit()
            .putStringSet("inside_hosts", setOf("News.Example")).commit()
        val posted = deliver(
            "gcm.notification.title" to "Hello", "link" to "https://NEWS.example/x",
            "action_btn0" to "https://other.example/y", "action_btn0_title" to "Go",
        )!!
        // "NEWS.example" matches the stored "News.Example", so the host check ignores case and the
        // tap stays in MainActivity. The button's host is not in the set, so its tap goes to
        // NotificationOpenActivity.
        assertEquals(MainActivity::class.java.name, target(posted).component!!.className)
        assertEquals(NotificationOpenActivity::class.java.name, target(posted, 0).component!!.className)
    }

    @Test
    fun buttonNeedsHttpsUrlAndLabel() {
        // btn0 is dropped for using http and btn1 for a blank title; with no valid buttons,
        // actions is null rather than empty.
        val posted = deliver(
            "gcm.notification.title" to "Hello",
            "action_btn0" to "http://portal.example/a", "action_btn0_title" to "Read",
            "action_btn1" to "https://portal.example/b", "action_btn1_title" to " ",
        )!!
        assertNull(posted.actions)
    }

    @Test
    fun firstHttpsImageKeyGivesBigPicture() {
        // Image keys are tried in this order. The http value is skipped without a request, b.png
        // loads, and c.png is never fetched.
        val posted = deliver(
            "gcm.notification.title" to "Hello",
            "gcm.notification.image" to "http://img.example/a.png",
            "imageUrl" to "https://img.example/b.png",
            "image" to "https://img.example/c.png",
        )!!
        // requested is never cleared, so this holds only while no other test in this class fetches
        // an image.
        assertEquals(listOf("https://img.example/b.png"), requested)
        assertEquals(Notification.BigPictureStyle::class.java.name, posted.extras.getString(Notification.EXTRA_TEMPLATE))
    }

    @Test
    fun noTitleOrAppInFrontPostsNothing() {
        // A body without a title posts nothing; with the keyguard unlocked, even a titled message
        // posts nothing.
        assertNull(deliver("gcm.notification.body" to "World"))
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)
        assertNull(deliver("gcm.notification.title" to "Hello"))
    }

    companion object {
        // Serves https images from this test, so no network is used: b.png is the app's own icon,
        // every other path is missing.
        val requested = mutableListOf<String>()

        init {
            // The JVM accepts this factory only once and throws an Error on a second call, hence
            // the companion init; returning null for other protocols keeps their default handlers.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL) = object : URLConnection(url) {
                        override fun connect() {}
                        override fun getInputStream() = url.toString().let {
                            requested.add(it)
                            // Missing paths throw FileNotFoundException, and the icon file is read
                            // relative to the working directory, normally the module root.
                            if (!it.endsWith("/b.png")) throw FileNotFoundException(it)
                            ByteArrayInputStream(File("src/main/res/drawable/ic_stat_notification.png").readBytes())
                        }
                    }
                }
            }
        }
    }
}
