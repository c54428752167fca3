/*
 * Collects batches of video URLs from two kinds of source and downloads a chosen one to a local
 * file. One routine reads the stored account credentials and merges video links from an Instagram
 * media listing and a Facebook page video listing. Another asks Pexels for portrait clips and
 * keeps one MP4 link per result, and a third streams any URL into a file. All three move to
 * Dispatchers.IO and block on calls through the shared Http client; the account routine returns
 * whatever it managed to collect, while the Pexels search and the download throw on a non-success
 * status.
 */
package com.ixmeto.app.publish

import android.content.Context
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.net.Http
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Obtiene lotes de URLs de vídeo por "modo":
 * - ownVideoUrls: vídeos ya publicados por las propias cuentas IG/FB del usuario.
 * - pexelsVideoUrls: vídeos verticales de Pexels por palabra clave.
 */
object VideoSources {

    /** URLs públicas (media_url / source) de los vídeos publicados por las cuentas del usuario (primera página de cada cuenta). */
    suspend fun ownVideoUrls(ctx: Context): List<String> = withContext(Dispatchers.IO) {
        val urls = mutableListOf<String>()
        val acc = AccountStore.get(ctx)

        val igId = acc.igUserId
        // The Instagram listing falls back to the page token when no Instagram token is stored;
        // both the id and a token must be non-null, otherwise this source is skipped.
        val igToken = acc.igToken ?: acc.fbPageToken
        if (igId != null && igToken != null) {
            // Any network or JSON failure, including a missing data array, abandons only this
            // source; URLs already collected are kept and the page query still runs.
            try {
                val url = "https://graph.facebook.com/v21.0/$igId/media?fields=media_type,media_url&limit=100&access_token=$igToken"
                val resp = Http.client.newCall(Request.Builder().url(url).build()).execute()
                if (resp.isSuccessful) {
                    val body = resp.body?.string()
                    if (body != null) {
                        val json = JSONObject(body)
                        val data = json.getJSONArray("data")
                        for (i in 0 until data.length()) {
                            val item = data.getJSONObject(i)
                            // Only entries whose media_type is exactly VIDEO are kept, and an
                            // empty media_url adds nothing.
                            if (item.optString("media_type") == "VIDEO") {
                                val mu = item.optString("media_url"); if (mu.isNotEmpty()) urls += mu
                            }
                        }
                    }
                }
                resp.close()
            } catch (e: Exception) {}
        }

        val pageId = acc.fbPageId
        val pageToken = acc.fbPageToken
        if (pageId != null && pageToken != null) {
            try {
                val url = "https://graph.facebook.com/v21.0/$pageId/videos?fields=source&limit=100&access_token=$pageToken"
                val resp = Http.client.newCall(Request.Builder().url(url).build()).execute()
                if (resp.isSuccessful) {
                    val body = resp.body?.string()
                    if (body != null) {
                        val json = JSONObject(body)
                        val data = json.getJSONArray("data")
                        for (i in 0 until data.length()) {
                            // Page videos are not filtered by type here, so every non-empty source
                            // link is kept.
                            val s = data.getJSONObject(i).optString("source"); if (s.isNotEmpty()) urls += s
                        }
                    }
                }
                resp.close()
            } catch (e: Exception) {}
        }
        // distinct keeps the first occurrence and the original order, with Instagram links ahead
        // of page links, so a video returned by both listings appears once; with no stored
        // accounts the result is an empty list.
        urls.distinct()
    }

    /** Busca vídeos verticales en Pexels por palabra clave. Devuelve enlaces de archivos MP4. */
    suspend fun pexelsVideoUrls(apiKey: String, query: String): List<String> = withContext(Dispatchers.IO) {
        // The query is form-encoded so spaces and symbols stay valid in the URL, for example "city
        // night" becomes "city+night".
        val encoded = URLEncoder.encode(query, "UTF-8")
        val url = "https://api.pexels.com/videos/search?query=$encoded&orientation=portrait&size=medium&per_page=40"
        // The key is sent as the entire Authorization header value, with no scheme prefix.
        val req = Request.Builder().url(url).header("Authorization", apiKey).build()
        val resp = Http.client.newCall(req).execute()
        // Unlike ownVideoUrls, a non-2xx status throws here with the HTTP code in the message.
        if (!resp.isSuccessful) { resp.close(); throw Exception("Pexels API error: ${resp.code}") }
        val body = resp.body?.string(); resp.close()
        if (body == null) throw Exception("Empty response")
        val json = JSONObject(body)
        val videos = json.getJSONArray("videos")
        val urls = mutableListOf<String>()
        for (i in 0 until videos.length()) {
            val videoObj = videos.getJSONObject(i)
            val videoFiles = videoObj.getJSONArray("video_files")
            // Elegir el MP4 de mayor altura que no pase de 1920px
            var bestUrl: String? = null
            // Starting below zero lets a file whose height is missing, read as 0, still be chosen
            // when it is the only MP4.
            var bestHeight = -1
            for (j in 0 until videoFiles.length()) {
                val vf = videoFiles.getJSONObject(j)
                val ft = vf.optString("file_type")
                if (ft != "video/mp4") continue
                val h = vf.optInt("height", 0)
                // Keeps the tallest MP4 that is at most 1920 high; heights 2560, 1920 and 1280
                // pick 1920, and among equal heights the first one wins. If every MP4 is taller,
                // bestUrl stays null.
                if (h <= 1920 && h > bestHeight) {
                    bestHeight = h
                    bestUrl = vf.optString("link")
                }
            }
            // Results without a usable link are dropped, so the list can hold fewer than the 40
            // requested.
            if (!bestUrl.isNullOrEmpty()) urls += bestUrl
        }
        urls
    }

    /** Descarga un vídeo desde una URL a un archivo. */
    suspend fun download(url: String, out: File): Unit = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).build()
        val resp = Http.client.newCall(req).execute()
        // The status is checked before the body is touched, and a failed response is closed before
        // throwing.
        if (!resp.isSuccessful) { resp.close(); throw Exception("Download failed: ${resp.code}") }
        // The finally block closes the response whether the copy finishes or throws.
        try {
            val body = resp.body ?: throw Exception("No body")
            body.byteStream().use { input ->
                FileOutputStream(out).use { output ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    // Copies in 8 KB chunks until read returns -1, writing only the bytes actually
                    // read each time.
                    while (input.read(buffer).also { bytesRead = it } != -1) output.write(buffer, 0, bytesRead)
                    output.flush()
                }
            }
        } finally { resp.close() }
    }
}
