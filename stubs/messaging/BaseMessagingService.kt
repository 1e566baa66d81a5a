// Stand-in for the push service's client base, which can't be had here: each intent that the host
// starts the service with is one message, handed to onMessageReceived.
package messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class BaseMessagingService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) onMessageReceived(intent)
        stopSelf(startId)
        return START_NOT_STICKY
    }

    // A message left to the base shows nothing.
    open fun onMessageReceived(message: Intent) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
