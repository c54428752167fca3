/*
 * Sets up app-wide state at startup. It registers the low-importance uploads notification channel,
 * then runs the video cache cleanup and schedules update checks, each with the application
 * context.
 */
package com.ixmeto.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.ixmeto.app.data.VideoCache
import com.ixmeto.app.update.Updater

class IxmeToApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Creating a channel whose ID already exists adds no duplicate, so doing this on every
        // start is harmless.
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_UPLOADS, "Publicaciones", NotificationManager.IMPORTANCE_LOW)
        )
        // Limpia la caché de vídeos.
        VideoCache.cleanup(this)

        // Programa la comprobación de actualizaciones.
        Updater.schedule(this)
    }

    companion object {
        const val CHANNEL_UPLOADS = "uploads"
    }
}
