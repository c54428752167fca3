/*
 * Uploads one video file to one platform as background work and records the outcome. enqueue
 * builds one network-constrained request per chosen platform, tags it with the batch and the
 * platform, and passes the file path, title, caption and, for YouTube only, the Google token.
 * doWork reads those keys back and promotes itself to a foreground notification. It then runs the
 * platform's publisher on the IO dispatcher while relaying whole-percent progress. Success and
 * failure both end with a history entry and a final per-platform notification.
 */
package com.ixmeto.app.publish

import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.ixmeto.app.IxmeToApp
import com.ixmeto.app.data.History
import com.ixmeto.app.data.HistoryItem
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sube el vídeo a UNA plataforma. Se encola una petición por plataforma elegida, así se
 * ejecutan en paralelo y cada una genera su propia notificación. Muestra su progreso real
 * y guarda el resultado en el historial (también las fallidas).
 */
class PublishWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // The platform name written by enqueue is resolved here, before the try, so a missing key
        // or an unknown name throws without writing a history entry or a final notification.
        val platformName = inputData.getString(KEY_PLATFORM)!!
        val platform = Platform.valueOf(platformName)
        val file = File(inputData.getString(KEY_FILE)!!)
        val title = inputData.getString(KEY_TITLE) ?: ""
        val caption = inputData.getString(KEY_CAPTION) ?: ""
        val post = Post(file, title, caption, inputData.getString(KEY_GOOGLE_TOKEN))

        // Foreground: notificación persistente con progreso que no se puede descartar.
        runCatching { setForeground(foregroundInfo(platform)) }

        return try {
            // Starts at -1 so the first callback, even one at zero, always reports progress.
            var lastPct = -1
            val link = withContext(Dispatchers.IO) {
                platform.publisher.publish(applicationContext, post) { f ->
                    val pct = (f * 100f).toInt().coerceIn(0, 100)
                    // Progress is sent only when the whole percent changes: fractions 0.501 and
                    // 0.509 both become 50, so the second is dropped.
                    if (pct != lastPct) {
                        lastPct = pct
                        setProgressAsync(workDataOf(KEY_PROGRESS to pct))
                    }
                }
            }
            // The history label is the title; if the title is blank, it is the first caption line
            // starting with the note emoji, or else the first 80 caption characters.
            History.add(
                applicationContext,
                HistoryItem(System.currentTimeMillis(), platform.name, post.title.ifBlank { post.caption.lineSequence()
                                .firstOrNull { it.startsWith("🎵") }
                            ?: post.caption.take(80) }, link, true, ""),
            )
            notifyDone(platform, "✅ ${platform.label}: publicado")
            Result.success(workDataOf(KEY_RESULT to link))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            History.add(
                applicationContext,
                HistoryItem(
                    System.currentTimeMillis(), platform.name, post.title,
                    "", false, e.message ?: e.javaClass.simpleName,
                ),
            )
            notifyDone(platform, "❌ ${platform.label}: ${e.message}")
            // The same error text is returned as output data so observers of the work can show it.
            Result.failure(workDataOf(KEY_ERROR to (e.message ?: e.javaClass.simpleName)))
        }
    }

    private fun foregroundInfo(platform: Platform): ForegroundInfo {
        val n = NotificationCompat.Builder(applicationContext, IxmeToApp.CHANNEL_UPLOADS)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Subiendo a ${platform.label}")
            .setOngoing(true)
            .setProgress(0, 0, true)
            .build()
        // Progress ids are 100 plus the ordinal and result ids are 200 plus the ordinal, which
        // keeps parallel platforms from replacing each other's notifications.
        val id = 100 + platform.ordinal
        // From Android Q onward a foreground service type must be given, and data sync is the type
        // declared here.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(id, n)
    }

    /** Notificación final por plataforma, separada por plataforma. */
    private fun notifyDone(platform: Platform, text: String) {
        val n = NotificationCompat.Builder(applicationContext, IxmeToApp.CHANNEL_UPLOADS)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle("IxmeTo")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .build()
        // Posting is wrapped so that a notification problem never turns a finished upload into a
        // failure.
        runCatching {
            applicationContext.getSystemService(NotificationManager::class.java)
                .notify(200 + platform.ordinal, n)
        }
    }

    companion object {
        const val KEY_PLATFORM = "platform"
        const val KEY_FILE = "file"
        const val KEY_TITLE = "title"
        const val KEY_CAPTION = "caption"
        const val KEY_GOOGLE_TOKEN = "google_token"
        const val KEY_PROGRESS = "progress"
        const val KEY_RESULT = "result"
        const val KEY_ERROR = "error"

        /**
         * This prefix is joined with the platform name to form a per-platform tag.
         */
        const val TAG_PLATFORM = "platform_"

        /** Tag común a todas las plataformas de una misma ronda de subida. */
        fun batchTag(batch: String) = "batch_$batch"

        /** Encola una subida por plataforma y devuelve el id del lote. */
        fun enqueue(
            ctx: Context, file: File, title: String, caption: String,
            platforms: Collection<Platform>, googleToken: String?,
        ): String {
            // Every request in this call shares one random batch tag, so the whole round can be
            // observed or cancelled together.
            val batch = UUID.randomUUID().toString()
            val wm = WorkManager.getInstance(ctx)
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build()
            // Each platform gets its own request; the Google token is passed only to YOUTUBE and
            // is null for the others.
            platforms.forEach { p ->
                val req = OneTimeWorkRequestBuilder<PublishWorker>()
                    .setInputData(
                        workDataOf(
                            KEY_PLATFORM to p.name, KEY_FILE to file.absolutePath,
                            KEY_TITLE to title, KEY_CAPTION to caption,
                            KEY_GOOGLE_TOKEN to if (p == Platform.YOUTUBE) googleToken else null,
                        ),
                    )
                    .setConstraints(constraints)
                    .addTag(batchTag(batch))
                    .addTag(TAG_PLATFORM + p.name)
                    .build()
                wm.enqueue(req)
            }
            // The raw batch id is returned, and callers pass it to batchTag to find the work.
            return batch
        }
    }
}
