/*
 * The companion's start launches the service; onStartCommand registers a low-importance channel,
 * then promotes the service to the foreground with the ongoing notification, and nothing can bind
 * to it.
 */
package io.nordeza.transcof

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Keeps the app's process alive as a foreground service, with one ongoing notification.
 */
class TranscofKeepAliveService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel that already exists does not change its importance, so this runs on
        // every start; the channel must exist before startForeground posts the notification.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Service TRANSCOF", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("TRANSCOF actif")
            .setContentText("Surveillance des transferts en cours")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // START_STICKY asks the system to restart the service after killing it and to call this
        // again with a null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "transcof_keep_alive"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, TranscofKeepAliveService::class.java))
        }
    }
}
