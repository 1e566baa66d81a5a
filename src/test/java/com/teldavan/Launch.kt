/*
 * Runs the app by hand under Robolectric and prints what a person would see at each step. It
 * prints the launcher screen's night mode and page, then the posted notification's title, text and
 * buttons. Last it prints the screen the tap leads to, or the outside link it opens. Nothing is
 * asserted, so an odd result shows only in the printed lines.
 */
package com.teldavan

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, run only when named (mvn -q test -Dtest=Launch). It plays the host's part: opens the
 * launcher screen and, given -Dmessage.<key>=<value> properties, delivers them as one push message
 * with the app behind, then taps the notification that it posts.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    /**
     * Robolectric's application, which serves both the package manager lookup and the system
     * services used below.
     */
    private val app = RuntimeEnvironment.getApplication()

    private fun show(activity: MainActivity) {
        // Night mode counts only when the night bits of uiMode equal UI_MODE_NIGHT_YES; the page
        // prints as null until something is loaded into the WebView.
        val night = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        println("screen: night mode $night, page ${MainActivity.findWebView(activity.window.decorView)?.url}")
    }

    @Test
    fun start() {
        // setup() runs create, start and resume, so the screen is fully shown before the first
        // print.
        val screen = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        show(screen.get())
        val extras = Bundle()
        // A property such as message.title=Hello becomes the extra title=Hello; all properties
        // land in one Bundle, so they form a single message.
        System.getProperties().stringPropertyNames().filter { it.startsWith("message.") }
            .forEach { extras.putString(it.removePrefix("message."), System.getProperty(it)) }
        // With no message properties the run stops after showing the launcher screen.
        if (extras.isEmpty) return

        // The service posts nothing while the app is in front, and a locked keyguard is how these
        // tests put it behind.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        Robolectric.buildService(MyMessagingService::class.java, Intent().putExtras(extras)).create().startCommand(0, 1)
        // singleOrNull gives null both when nothing was posted and when more than one notification
        // is active.
        val posted = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.singleOrNull()?.notification
        if (posted == null) return println("no notification posted")
        println("notification: ${posted.extras.getCharSequence(Notification.EXTRA_TITLE)} / " +
            "${posted.extras.getCharSequence(Notification.EXTRA_TEXT)}, buttons ${posted.actions?.map { it.title }.orEmpty()}")

        // savedIntent is the Intent wrapped inside the notification's PendingIntent, so it is what
        // a tap would launch.
        val tap = shadowOf(posted.contentIntent).savedIntent
        if (tap.component?.className == MainActivity::class.java.name) {
            // A tap aimed at MainActivity reaches the already open screen as a new intent, as
            // onNewIntent would on a device.
            screen.newIntent(tap)
            show(screen.get())
        } else {
            // Any other target is NotificationOpenActivity; the link it passes on shows up as the
            // data of the next started activity.
            Robolectric.buildActivity(NotificationOpenActivity::class.java, tap).setup()
            println("tap opened outside: ${shadowOf(app).nextStartedActivity?.data}")
        }
    }
}
