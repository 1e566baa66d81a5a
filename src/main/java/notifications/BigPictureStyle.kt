package notifications

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.os.Build

import androidx.core.graphics.drawable.IconCompat

class BigPictureStyle {
    var pictureIcon: IconCompat? = null
    var bigContentTitle: CharSequence? = null
    var summaryText: CharSequence? = null
    var summaryTextSet = false
    private var bigLargeIcon: Bitmap? = null
    private var bigLargeIconSet = false

    fun bigLargeIcon(icon: Bitmap?) {
        bigLargeIcon = icon
        bigLargeIconSet = true
    }

    fun toPlatformStyle(context: Context): Notification.BigPictureStyle {
        val style = Notification.BigPictureStyle().setBigContentTitle(bigContentTitle)
        pictureIcon?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) style.bigPicture(it.toIcon(context)) else style.bigPicture(it.bitmap)
        }
        if (bigLargeIconSet) style.bigLargeIcon(bigLargeIcon)
        if (summaryTextSet) style.setSummaryText(summaryText)
        return style
    }
}
