package notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Build

class NotificationBuilder(private val context: Context, private val channelId: String) {

    // Holds the small icon and the flags until build.
    @JvmField
    val notification = Notification()
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var priority = Notification.PRIORITY_DEFAULT
    var category: String? = null
    var visibility = Notification.VISIBILITY_PRIVATE
    var contentIntent: PendingIntent? = null
    private var largeIcon: Bitmap? = null
    private var style: BigPictureStyle? = null
    private val actions = mutableListOf<Notification.Action>()

    fun setFlag(flag: Int, value: Boolean) {
        notification.flags = if (value) notification.flags or flag else notification.flags and flag.inv()
    }

    fun addAction(icon: Int, intent: PendingIntent, title: CharSequence) {
        actions.add(Notification.Action(icon, title, intent))
    }

    fun setLargeIcon(icon: Bitmap?) {
        largeIcon = icon
    }

    fun setStyle(style: BigPictureStyle) {
        this.style = style
    }

    fun build(): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channelId)
        } else {
            Notification.Builder(context)
        }
        builder.setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setPriority(priority)
            .setCategory(category)
            .setVisibility(visibility)
            .setContentIntent(contentIntent)
            .setLargeIcon(largeIcon)
        actions.forEach { builder.addAction(it) }
        style?.let { builder.setStyle(it.toPlatformStyle(context)) }
        return builder.build().apply { flags = flags or notification.flags }
    }

    companion object {
        // The platform's own cap on a notification's texts.
        private const val MAX_CHARSEQUENCE_LENGTH = 5 * 1024

        @JvmStatic
        fun limitText(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_CHARSEQUENCE_LENGTH) text.subSequence(0, MAX_CHARSEQUENCE_LENGTH) else text
    }
}
