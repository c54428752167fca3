/*
 * Runs one autopilot round as a background job. It picks a random song from the chosen music
 * folder and a random clip from the configured source (a folder, Pexels or the user's own posts),
 * then cuts a 15–30 s piece of each into a new MP4. It then builds a caption and enqueues
 * publishing to the connected networks. doWork runs that pipeline in order and stops with a status
 * message at the first missing input; remix does the media work with MediaExtractor and MediaMuxer
 * and reports success as a Boolean. Every outcome, thrown exceptions included, ends in
 * Result.success(), so results are reported only through AutoPilot.setLastStatus and WorkManager
 * does not retry the run.
 */
package com.ixmeto.app.publish

import android.accounts.Account
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri

import androidx.documentfile.provider.DocumentFile
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.ixmeto.app.data.AccountStore

import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.random.Random

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

/**
 * Una tanda del piloto automático: combina un clip aleatorio con una canción
 * aleatoria y encola la publicación en las redes conectadas.
 */
class AutoPilotWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * The whole pipeline sits inside one try, so any exception from a step, cancellation aside,
     * ends the run with its message stored as the status.
     */
    override suspend fun doWork(): Result = try {
        val ctx = applicationContext
        val videoFolder = AutoPilot.getVideoFolder(ctx)?.let { Uri.parse(it) }
        val songFolder = AutoPilot.getMusicFolder(ctx)?.let { Uri.parse(it) }
        // Songs are filtered by lowercased extension only; a .mp4 passes here, and remix later
        // rejects it if it has no AAC track.
        val songs = buildList {
            if (songFolder != null) {
                val root = DocumentFile.fromTreeUri(ctx, songFolder)
                root?.listFiles()?.forEach {
                    val n = it.name?.lowercase().orEmpty()
                    if (n.endsWith(".m4a") || n.endsWith(".mp4") || n.endsWith(".aac")) add(it)
                }
            }
        }
        if (songs.isEmpty()) {
            AutoPilot.setLastStatus(ctx, "Falta elegir la carpeta de canciones (.m4a)")
            return Result.success()
        }

        val song = songs.random()
        val songUri = song.uri
        val songName = song.name ?: "song"

        // ── Obtener el clip según la fuente ──
        val source = AutoPilot.getSource(ctx)
        val videoUri: Uri
        val videoName: String
        // Only "folder" and "pexels" are matched; any other source value falls through to the
        // user's own Instagram/Facebook videos.
        if (source == "folder") {
            val videoRoot = videoFolder?.let { DocumentFile.fromTreeUri(ctx, it) }
            val videos = videoRoot?.listFiles()?.filter {
                val n = it.name?.lowercase().orEmpty()
                n.endsWith(".mp4") || n.endsWith(".mov")
            }.orEmpty()
            if (videos.isEmpty()) {
                AutoPilot.setLastStatus(ctx, "Falta elegir la carpeta de videos")
                return Result.success()
            }
            val v = videos.random()
            videoUri = v.uri
            videoName = v.name ?: "video"
        } else {
            // Pexels o tu propio historial de IG/FB — mismo flujo.
            val urls: List<String>
            if (source == "pexels") {
                val key = AutoPilot.getPexelsKey(ctx)
                if (key.isBlank()) {
                    AutoPilot.setLastStatus(ctx, "Falta la clave API de Pexels")
                    return Result.success()
                }
                // The saved query is split on commas and whitespace and one term is picked, e.g.
                // "dance, beach party" gives one of dance, beach or party; a blank query falls
                // back to "dance".
                val q = AutoPilot.getPexelsQuery(ctx)
                    .split(Regex("[,\\s]+")).filter { it.isNotBlank() }
                    .randomOrNull() ?: "dance"
                urls = VideoSources.pexelsVideoUrls(key, q)
            } else {
                urls = VideoSources.ownVideoUrls(ctx)
            }
            if (urls.isEmpty()) {
                AutoPilot.setLastStatus(
                    ctx,
                    if (source == "pexels") "Pexels no devolvió videos"
                    else "No encontré videos en tus redes: conecta Instagram/Facebook en Cuentas",
                )
                return Result.success()
            }
            // The downloaded clip gets a millisecond-stamped name in the cache, so runs do not
            // overwrite each other, and is then read back through a file Uri.
            val src = File(ctx.cacheDir, "src_${System.currentTimeMillis()}.mp4")
            VideoSources.download(urls.random(), src)
            videoUri = Uri.fromFile(src)
            videoName = if (source == "pexels") "Pexels" else "mi reel"
        }

        val out = File(ctx.cacheDir, "autopilot_${System.currentTimeMillis()}.mp4")
        val ok = remix(ctx, videoUri, songUri, out)
        // A failed remix may leave a partly written file, so it is deleted before reporting.
        if (!ok) {
            out.delete()
            AutoPilot.setLastStatus(ctx,
                "No pude mezclar $videoName + $songName: la canción debe ser AAC (.m4a)")
            return Result.success()
        }

        val hashtags = AutoPilot.getHashtags(ctx)
        val userCaption = AutoPilot.getCaption(ctx)
        // Hashtags are whitespace-separated, shuffled and capped at eight, so each post gets a
        // different subset of at most eight.
        val tags = hashtags.split(Regex("\\s+")).filter { it.isNotBlank() }.shuffled().take(8)
            .joinToString(" ")
        // Link de compra según la canción usada; si no hay coincidencia, uno por defecto.
        val title = songName.substringBeforeLast('.').replace('_', ' ')
        // The title drops the extension and turns underscores into spaces, e.g. "my_song.m4a"
        // becomes "my song", and is lowercased for the key match.
        val low = title.lowercase()
        // The first SONG_LINKS entry whose key appears anywhere in the title wins, in the map's
        // iteration order.
        val purchaseLink = AutoPilot.SONG_LINKS.entries
            .firstOrNull { low.contains(it.key) }?.value
            ?: "https://band.example/song"
        val autoCaption = CaptionWriter.write(title, purchaseLink, AutoPilot.getSource(ctx))
        // Caption: la canción va siempre; el texto propio y los hashtags se añaden si existen.
        val caption = listOfNotNull(autoCaption, userCaption.ifBlank { null }, tags.ifBlank { null })
            .joinToString("\n\n")

        // Kept mutable so YouTube can be dropped below when no token can be obtained.
        val accounts = buildList {
            for (p in Platform.values()) {
                if (p == Platform.VK) continue
                if (AccountStore.get(ctx).isConnected(p)) add(p)
            }
        }.toMutableList()

        // YouTube necesita token en el dispositivo: reutiliza el consentimiento
        // de cuenta ya concedido (sin botones). Si no se puede, se salta YouTube.
        var ytToken: String? = null
        if (Platform.YOUTUBE in accounts) {
            ytToken = try {
                val hint = AccountStore.get(ctx).ytAccount
                val req = AuthorizationRequest.builder()
                    .setRequestedScopes(listOf(
                        Scope(
                            "https://www.googleapis.com/auth/youtube.upload"),
                    ))
                    .apply { if (hint != null) setAccount(Account(hint, "com.google")) }
                    .build()
                val res = Identity
                    .getAuthorizationClient(ctx).authorize(req).await()
                // A pending resolution means the user would have to act in the UI, which a
                // background worker cannot show, so YouTube is skipped instead.
                if (res.hasResolution() || res.accessToken == null) {
                    accounts.remove(Platform.YOUTUBE); null
                } else res.accessToken
            } catch (e: Exception) {
                accounts.remove(Platform.YOUTUBE); null
            }
        }
        // Checked after the YouTube step, so a setup where only YouTube is connected and no token
        // is available also ends here.
        if (accounts.isEmpty()) {
            AutoPilot.setLastStatus(ctx, "No hay redes conectadas")
            return Result.success()
        }

        // The remixed file is handed to PublishWorker; ytToken is non-null only when YouTube is
        // still in the list.
        PublishWorker.enqueue(ctx, out, AutoPilot.getTitle(ctx), caption, accounts, ytToken)
        val fmt = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date())
        AutoPilot.setLastStatus(
            ctx, "$fmt: reel enviado a ${accounts.joinToString(", ") { it.label }} " +
                    "($videoName + $songName)",
        )
        Result.success()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AutoPilot.setLastStatus(applicationContext, "Error: ${e.message}")
        Result.success()
    }

    /** Recorta 15–30s al azar del video y le pone 15–30s de la canción al azar. */
    private fun remix(ctx: Context, videoUri: Uri, songUri: Uri, out: File): Boolean {
        // Nullable holders let the finally block release exactly what was created before any early
        // return or exception.
        var muxer: MediaMuxer? = null
        var vEx: MediaExtractor? = null
        var aEx: MediaExtractor? = null
        var mmr: MediaMetadataRetriever? = null
        try {
            // ── Video track ──
            vEx = MediaExtractor().apply { setDataSource(ctx, videoUri, null) }
            var videoTrack = -1
            var videoFormat: MediaFormat? = null
            var videoDurUs = 0L
            // Only the first track whose MIME type starts with video/ is used; its declared
            // duration drives the clip length.
            for (i in 0 until vEx.trackCount) {
                val f = vEx.getTrackFormat(i)
                if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("video/")) {
                    videoTrack = i; videoFormat = f
                    videoDurUs = f.getLong(MediaFormat.KEY_DURATION)
                    break
                }
            }
            if (videoTrack == -1 || videoFormat == null) return false

            // Picks 15 to 30 whole seconds, limited by the video, e.g. 20 s on a 12 s video
            // becomes 12,000,000 µs.
            val clipUs = (Random.nextInt(15, 31) * 1_000_000L).coerceAtMost(videoDurUs)
            if (clipUs <= 0) return false
            // The start is drawn from what is left after the clip, e.g. a 60 s video and 20 s clip
            // start somewhere in [0, 40 s); when the clip covers the whole video the range is [0,
            // 1) and the start is 0.
            val vStartUs = Random.nextLong(0L, (videoDurUs - clipUs).coerceAtLeast(1L))
            vEx.selectTrack(videoTrack)
            // Seeking to the previous sync makes the first copied sample a key frame; the real
            // start may be earlier than vStartUs, and all video timestamps are shifted from it.
            vEx.seekTo(vStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val vRealStart = vEx.sampleTime

            // Respeta la rotación del video.
            mmr = MediaMetadataRetriever().apply { setDataSource(ctx, videoUri) }
            // A missing or unreadable rotation value is treated as 0.
            val rotation = try {
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    ?.toIntOrNull() ?: 0
            } catch (_: Exception) { 0 }

            // ── Audio track ──
            aEx = MediaExtractor().apply { setDataSource(ctx, songUri, null) }
            var audioTrack = -1
            var audioFormat: MediaFormat? = null
            var songDurUs = 0L
            for (i in 0 until aEx.trackCount) {
                val f = aEx.getTrackFormat(i)
                // Only AAC tracks are accepted, because samples are copied without re-encoding
                // into an MPEG-4 container; other codecs make remix return false.
                if ((f.getString(MediaFormat.KEY_MIME) ?: "") == MediaFormat.MIMETYPE_AUDIO_AAC) {
                    audioTrack = i; audioFormat = f
                    songDurUs = f.getLong(MediaFormat.KEY_DURATION)
                    break
                }
            }
            if (audioTrack == -1 || audioFormat == null) return false
            // Same draw as the video, e.g. a 180 s song and 20 s clip start in [0, 160 s); a song
            // shorter than the clip starts at 0 and simply ends early.
            val aStartUs = Random.nextLong(0L, (songDurUs - clipUs).coerceAtLeast(1L))
            aEx.seekTo(aStartUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            aEx.selectTrack(audioTrack)
            aEx.seekTo(aStartUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            val aRealStart = aEx.sampleTime

            // ── Muxer ──
            muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // The rotation is stored as a hint in the container, not applied to the frames.
            muxer.setOrientationHint(rotation)
            val vOut = muxer.addTrack(videoFormat)
            val aOut = muxer.addTrack(audioFormat)
            // Both tracks must be added before start; samples can be written only after it.
            muxer.start()

            // One 4 MiB buffer is shared by both tracks; each sample is written before the next
            // read, so reuse is fine.
            val buf = ByteBuffer.allocate(4 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()

            // Timestamps desde 0.
            var vDone = false
            var aDone = false
            // Each pass copies at most one video and one audio sample, keeping the two tracks
            // interleaved in time order.
            while (!vDone || !aDone) {
                if (!vDone) {
                    val size = vEx.readSampleData(buf, 0)
                    if (size < 0) vDone = true else {
                        info.presentationTimeUs = vEx.sampleTime
                        // The extractor's sync flag is mapped to the muxer's key-frame flag so
                        // seeking in the output still works.
                        info.flags = if ((vEx.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0)
                            MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                        val pts = info.presentationTimeUs - vRealStart
                        // A sample past the clip length ends the track without being written, e.g.
                        // with a real start of 10 s and a 20 s clip, a sample at 30.5 s has pts
                        // 20.5 s and stops the video.
                        if (pts > clipUs) vDone = true else {
                            info.presentationTimeUs = pts
                            info.size = size; info.offset = 0
                            muxer.writeSampleData(vOut, buf, info)
                            vEx.advance()
                        }
                    }
                }
                if (!aDone) {
                    val size = aEx.readSampleData(buf, 0)
                    // If the song runs out before the clip length, audio ends on the negative size
                    // while video keeps copying.
                    if (size < 0) aDone = true else {
                        info.presentationTimeUs = aEx.sampleTime
                        info.flags = if ((aEx.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0)
                            MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                        val pts = info.presentationTimeUs - aRealStart
                        if (pts > clipUs) aDone = true else {
                            info.presentationTimeUs = pts
                            info.size = size; info.offset = 0
                            muxer.writeSampleData(aOut, buf, info)
                            aEx.advance()
                        }
                    }
                }
            }
            return true
        } finally {
            // Each cleanup call has its own try, so a failing stop or release does not skip
            // releasing the rest.
            try { muxer?.stop() } catch (_: Exception) {}
            try { muxer?.release() } catch (_: Exception) {}
            try { vEx?.release() } catch (_: Exception) {}
            try { aEx?.release() } catch (_: Exception) {}
            try { mmr?.release() } catch (_: Exception) {}
        }
    }
}
