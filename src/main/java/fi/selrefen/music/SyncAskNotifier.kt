/*
 * Posts a high-importance join-request notification with Accept and Deny buttons and answers the
 * tap. show() keys the notification by requestId.hashCode() and puts the request id, the choice
 * and the v2 flag into each button's broadcast. onReceive cancels that same id and passes the
 * three values on to NativeAudioPlugin.onSyncAskAction.
 */
package fi.selrefen.music

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon

/**
 * Join-request notification with Accept and Deny. A tap reaches this receiver, which dismisses the
 * notification and answers through NativeAudioPlugin.onSyncAskAction.
 */
class SyncAskNotifier : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a request id does nothing; it does not even dismiss the
        // notification.
        val requestId = intent.getStringExtra(EXTRA_REQUEST) ?: return
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(requestId.hashCode())
        // If no handler is set, the tap only dismisses the notification; a missing approve or v2
        // extra counts as false.
        NativeAudioPlugin.onSyncAskAction?.invoke(intent.getBooleanExtra(EXTRA_APPROVE, false), requestId, intent.getBooleanExtra(EXTRA_V2, false))
    }

    companion object {
        private const val CHANNEL = "sync_ask"
        private const val EXTRA_REQUEST = "requestId"
        private const val EXTRA_APPROVE = "approve"
        private const val EXTRA_V2 = "v2"

        fun show(context: Context, requestId: String, from: String, v2: Boolean) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created on every show; creating a channel that already exists does
            // not change its importance.
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Join requests", NotificationManager.IMPORTANCE_HIGH))
            fun action(approve: Boolean, title: String): Notification.Action {
                val i = Intent(context, SyncAskNotifier::class.java)
                    .putExtra(EXTRA_REQUEST, requestId).putExtra(EXTRA_APPROVE, approve).putExtra(EXTRA_V2, v2)
                // The request codes differ per button, since "r1true" and "r1false" normally hash
                // apart, so the two PendingIntents are not merged even though their intents differ
                // only in extras.
                val pi = PendingIntent.getBroadcast(context, (requestId + approve).hashCode(), i,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                return Notification.Action.Builder(Icon.createWithResource(context, R.mipmap.ic_launcher), title, pi).build()
            }
            val n = Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("$from wants to join")
                .setAutoCancel(true)
                .addAction(action(true, "Accept"))
                .addAction(action(false, "Deny"))
                .build()
            // A second request with the same id replaces the first notification.
            nm.notify(requestId.hashCode(), n)
        }
    }
}
