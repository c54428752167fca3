/*
 * Stores the autopilot settings in one private SharedPreferences file and schedules
 * AutoPilotWorker through WorkManager. The setters only persist values, so a caller that changes
 * enabled or perDay must call schedule afterwards for the periodic work to follow the change.
 * schedule keeps a single unique periodic job named "autopilot" and cancels it when autopilot is
 * disabled. runNow adds an extra one-off run alongside that job. Both kinds of run require a
 * connected network before the worker starts.
 */
package com.ixmeto.app.publish

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Config y disparo del piloto automático. */
object AutoPilot {

    /**
     * These are keys within the "autopilot" preferences file; renaming one orphans any value
     * already saved under the old key.
     */
    private const val PREFS = "autopilot"
    private const val K_ENABLED = "enabled"
    private const val K_PER_DAY = "perDay"
    private const val K_VIDEO_FOLDER = "videoFolder"
    private const val K_MUSIC_FOLDER = "musicFolder"
    private const val K_TITLE = "title"
    private const val K_CAPTION = "caption"
    private const val K_HASHTAGS = "hashtags"
    private const val K_LAST_STATUS = "lastStatus"

    // ---- Configuración ----
    fun getEnabled(ctx: Context) = prefs(ctx).getBoolean(K_ENABLED, false)
    fun setEnabled(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean(K_ENABLED, v).apply()

    /**
     * Defaults to 3 posts per day when unset; schedule raises any value below 1 to 1.
     */
    fun getPerDay(ctx: Context) = prefs(ctx).getInt(K_PER_DAY, 3)
    fun setPerDay(ctx: Context, v: Int) = prefs(ctx).edit().putInt(K_PER_DAY, v).apply()

    /**
     * Null means no folder has been chosen; putString with null removes the key, so the value
     * reads back as null.
     */
    fun getVideoFolder(ctx: Context) = prefs(ctx).getString(K_VIDEO_FOLDER, null)
    fun setVideoFolder(ctx: Context, v: String?) = prefs(ctx).edit().putString(K_VIDEO_FOLDER, v).apply()

    fun getMusicFolder(ctx: Context) = prefs(ctx).getString(K_MUSIC_FOLDER, null)
    fun setMusicFolder(ctx: Context, v: String?) = prefs(ctx).edit().putString(K_MUSIC_FOLDER, v).apply()

    /**
     * The default string is returned both when the key is missing and when getString yields null.
     */
    fun getTitle(ctx: Context) = prefs(ctx).getString(K_TITLE, "MARA SOL") ?: "MARA SOL"
    fun setTitle(ctx: Context, v: String) = prefs(ctx).edit().putString(K_TITLE, v).apply()

    fun getCaption(ctx: Context) = prefs(ctx).getString(K_CAPTION, "") ?: ""
    fun setCaption(ctx: Context, v: String) = prefs(ctx).edit().putString(K_CAPTION, v).apply()

    fun getHashtags(ctx: Context) =
        prefs(ctx).getString(K_HASHTAGS, "#MARASOL #music #newmusic #reels #fyp") ?: ""
    fun setHashtags(ctx: Context, v: String) = prefs(ctx).edit().putString(K_HASHTAGS, v).apply()

    fun getLastStatus(ctx: Context) =
        prefs(ctx).getString(K_LAST_STATUS, "Aún no se ha publicado nada") ?: "Aún no se ha publicado nada"
    fun setLastStatus(ctx: Context, v: String) = prefs(ctx).edit().putString(K_LAST_STATUS, v).apply()

    // ---- Origen ----
    private const val K_SOURCE = "source"
    private const val K_PEXELS_KEY = "pexelsKey"
    private const val K_PEXELS_QUERY = "pexelsQuery"

    /**
     * The source is a free string that defaults to "own"; nothing here validates it.
     */
    fun getSource(ctx: Context) = prefs(ctx).getString(K_SOURCE, "own") ?: "own"
    fun setSource(ctx: Context, v: String) = prefs(ctx).edit().putString(K_SOURCE, v).apply()
    /**
     * The key and query getters never return null; an unset key reads as an empty string.
     */
    fun getPexelsKey(ctx: Context) = prefs(ctx).getString(K_PEXELS_KEY, "") ?: ""
    fun setPexelsKey(ctx: Context, v: String) = prefs(ctx).edit().putString(K_PEXELS_KEY, v).apply()
    fun getPexelsQuery(ctx: Context) = prefs(ctx).getString(K_PEXELS_QUERY, "dance night city party") ?: ""
    fun setPexelsQuery(ctx: Context, v: String) = prefs(ctx).edit().putString(K_PEXELS_QUERY, v).apply()

    /** Enlace del artista. */
    const val ARTIST_LINK = "https://links.example/artist"

    /** Mapa de canción → enlace. */
    val SONG_LINKS: Map<String, String> = mapOf(
        "cuando quieras" to "https://links.example/song-01",
        "ponedelnik" to "https://links.example/song-02",
        "back outside" to "https://links.example/song-03",
        "онлайн-герой" to "https://links.example/song-04",
        "mía" to "https://links.example/song-05", // con y sin tilde
        "mia" to "https://links.example/song-05",
        "tell me" to "https://links.example/song-06",
        "твоя любовь" to "https://links.example/song-07",
        "гости страны" to "https://links.example/song-08",
        "нечестно" to "https://links.example/song-09",
        "не забыла" to "https://links.example/album-01",
        "quiero de eso" to "https://links.example/album-01",
        "это не игра" to "https://links.example/album-02",
        "музыка в венах" to "https://links.example/album-03",
        "танцуй со мной" to "https://links.example/album-04",
        "dance" to "https://links.example/album-05",
        "nena" to "https://links.example/album-06",
        "pensando en ti" to "https://links.example/album-07",
        "party" to "https://links.example/album-08",
    )

    /**
     * Every accessor reopens the preferences by name; Android caches the instance per name, so
     * repeated calls stay cheap.
     */
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- Programar / disparar ----
    fun schedule(ctx: Context) {
        // Disabling cancels the unique work and returns before any request is built.
        if (!getEnabled(ctx)) {
            WorkManager.getInstance(ctx).cancelUniqueWork("autopilot")
            return
        }
        val perDay = getPerDay(ctx).coerceAtLeast(1)
        // Repetición mínima de WorkManager = 15 min; 1440/perDay marca el ritmo objetivo.
        val intervalMinutes = (1440L / perDay).coerceAtLeast(15)
        // The worker only starts when a network is connected, and the first run waits at least one
        // minute after scheduling.
        val request = PeriodicWorkRequestBuilder<AutoPilotWorker>(
            intervalMinutes, TimeUnit.MINUTES
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInitialDelay(1, TimeUnit.MINUTES)
            .build()
        // UPDATE keeps the existing unique job and replaces its spec, so rescheduling after a
        // settings change does not add a second periodic job.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "autopilot", ExistingPeriodicWorkPolicy.UPDATE, request
        )
    }

    /**
     * This is a plain enqueue, not unique work: each call adds another one-off AutoPilotWorker
     * run, independent of the periodic schedule.
     */
    fun runNow(ctx: Context) {
        val request = OneTimeWorkRequestBuilder<AutoPilotWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        WorkManager.getInstance(ctx).enqueue(request)
    }
}
