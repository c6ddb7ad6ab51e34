/*
 * Receives calls from page JavaScript and turns them into Android notifications or voice-state
 * callbacks. Creating an instance registers the two notification channels. showNotification posts
 * on the messages channel, and a tap on the notification opens MainActivity on the messages page.
 * setVoiceActive passes the flag to the callback given by the owner. VoiceService reuses the voice
 * channel id defined here.
 */
package ch.dorlavik.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.webkit.JavascriptInterface
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Pont exposé au JavaScript du WebView via @JavascriptInterface.
 *
 * Usage JS :
 *   AndroidBridge.showNotification(title, body, tag, url)
 *   AndroidBridge.setVoiceActive(true | false)
 */
class NotificationBridge(
    private val context: Context,
    private val onVoiceStateChanged: (Boolean) -> Unit
) {
    companion object {
        const val CHANNEL_MESSAGES = "dorlavik_messages"
        const val CHANNEL_VOICE    = "dorlavik_voice"
        /**
         * The counter sits in the companion object, so every bridge instance shares it. It gives
         * ids from 1000 upward to notifications without a tag.
         */
        private var nextId = 1000
    }

    /**
     * On Android O and later, a notification posted to a channel that does not exist is not shown,
     * so the channels are created before any notify call.
     */
    init { createChannels() }

    private fun createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return

        val msgChannel = NotificationChannel(
            CHANNEL_MESSAGES,
            "Messages privés",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Nouveaux messages privés sur Exemplia"
            enableVibration(true)
        }

        val voiceChannel = NotificationChannel(
            CHANNEL_VOICE,
            "Appel en cours",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Indique qu'un appel vocal est en cours"
            setShowBadge(false)
        }

        manager.createNotificationChannel(msgChannel)
        manager.createNotificationChannel(voiceChannel)
    }

    @JavascriptInterface
    fun showNotification(title: String, body: String, tag: String, sourceUrl: String) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("target_url", Config.BASE_URL + "/messages.php")
        }
        // Using the tag hash as the request code means two notifications with the same tag share
        // one PendingIntent, and FLAG_UPDATE_CURRENT overwrites its extras.
        val pending = PendingIntent.getActivity(
            context, tag.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        try {
            // A repeated tag gives the same id, so the new notification replaces the earlier one
            // instead of stacking.
            val id = if (tag.isNotBlank()) tag.hashCode() else nextId++
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS refusée (Android 13+)
        }
    }

    @JavascriptInterface
    fun setVoiceActive(active: Boolean) {
        // Android runs JavascriptInterface methods on a WebView background thread, so the callback
        // is not on the main thread.
        onVoiceStateChanged(active)
    }
}
