/*
 * Robolectric tests for NotificationOpenActivity. Given an id and a link, it cancels that
 * notification, starts an ACTION_VIEW activity for the link and finishes. Without either extra it
 * only finishes.
 */
package com.teldavan

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationOpenActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)!!

    @Test
    fun opensOutsideLinkAndFinishes() {
        // Notification 9 is posted first so the cancel by id is visible as an empty manager.
        nm.notify(9, Notification())
        val intent = Intent(app, NotificationOpenActivity::class.java)
            .putExtra("com.teldavan.notification_id", 9)
            .putExtra("com.teldavan.notification_link", "https://other.example/x")
        val activity = Robolectric.buildActivity(NotificationOpenActivity::class.java, intent).setup().get()
        assertEquals(0, shadowOf(nm).size())
        // nextStartedActivity takes the first recorded start, or null if nothing was started.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://other.example/x"), started.data)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutLinkOrIdOnlyFinishes() {
        nm.notify(9, Notification())
        // With no extras, notification 9 stays active and no activity is started.
        val activity = Robolectric.buildActivity(NotificationOpenActivity::class.java).setup().get()
        assertEquals(1, shadowOf(nm).size())
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }
}
