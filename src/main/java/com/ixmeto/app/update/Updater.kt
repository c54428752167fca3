/*
 * Checks for a newer version of the app. schedule keeps one unique periodic job, run when a
 * network is connected; its worker reads the update feed and, when it offers a higher versionCode
 * than the installed one, posts a notification on the uploads channel that opens the download. An
 * equal or older version, or a failed read, posts nothing.
 */
package com.ixmeto.app.update

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ixmeto.app.IxmeToApp
import com.ixmeto.app.net.Http
import com.ixmeto.app.net.jsonOrThrow
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object Updater {
    const val FEED = "https://ixmeto.app/update.json"
    private const val WORK = "update-check"
    private const val NOTIFICATION_ID = 300

    fun schedule(ctx: Context) {
        val request = PeriodicWorkRequestBuilder<UpdateWorker>(1, TimeUnit.DAYS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves a job scheduled at an earlier start in place, so there is only ever one.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** Reads the feed; returns whether it offered a newer version (and a notification was posted). */
    suspend fun check(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        val feed = Http.client.newCall(Request.Builder().url(FEED).build()).execute().jsonOrThrow()
        val installed = PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
        if (feed.getLong("versionCode") <= installed) return@withContext false
        val open = PendingIntent.getActivity(
            ctx, 0, Intent(Intent.ACTION_VIEW, Uri.parse(feed.getString("url"))), PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(ctx, IxmeToApp.CHANNEL_UPLOADS)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("IxmeTo ${feed.optString("versionName")} disponible")
            .setContentText("Toca para descargar la nueva versión")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        ctx.getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, n)
        true
    }
}

class UpdateWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    // A failed read is not retried; the next periodic run tries again.
    override suspend fun doWork(): Result {
        runCatching { Updater.check(applicationContext) }
        return Result.success()
    }
}
