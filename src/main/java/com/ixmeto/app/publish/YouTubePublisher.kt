/*
 * Publishes a video to YouTube (Shorts) with the Data API's resumable upload: a first request
 * sends the title, description and privacy and gets a session URL, and a second sends the file
 * there. The Google token comes with the post; privacy is AccountStore.ytPrivacy. Progress runs
 * from 0 to 0.95 during the upload and reaches 1 when YouTube answers with the video's id.
 */
package com.ixmeto.app.publish

import android.content.Context
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.net.ApiException
import com.ixmeto.app.net.FileProgressBody
import com.ixmeto.app.net.Http
import com.ixmeto.app.net.jsonOrThrow
import com.ixmeto.app.net.readableError
import com.ixmeto.app.net.videoMime
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object YouTubePublisher : Publisher {
    private const val UPLOAD =
        "https://www.googleapis.com/upload/youtube/v3/videos?uploadType=resumable&part=snippet,status"

    override suspend fun publish(ctx: Context, post: Post, progress: (Float) -> Unit): String {
        val token = post.googleToken ?: throw ApiException("YouTube no está autorizado")
        val size = post.file.length()
        val mime = videoMime(post.file)
        // YouTube requires a title: a blank one falls back to the caption's first line, as VK does.
        val title = post.title.ifBlank { post.caption.lineSequence().firstOrNull().orEmpty() }.ifBlank { "Short" }
        val meta = JSONObject()
            .put("snippet", JSONObject().put("title", title.take(100)).put("description", post.caption.take(5000)))
            .put("status", JSONObject().put("privacyStatus", AccountStore.get(ctx).ytPrivacy)
                .put("selfDeclaredMadeForKids", false))
        // 1) Open the upload session; its URL comes back in Location.
        val session = Http.client.newCall(
            Request.Builder().url(UPLOAD)
                .header("Authorization", "Bearer $token")
                .header("X-Upload-Content-Length", "$size")
                .header("X-Upload-Content-Type", mime)
                .post(meta.toString().toRequestBody(Http.JSON)).build()
        ).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException(readableError(resp.code, resp.body?.string().orEmpty()))
            resp.header("Location")
        } ?: throw ApiException("YouTube no devolvió la dirección de subida")
        // 2) Send the file.
        val video = Http.client.newCall(
            Request.Builder().url(session)
                .header("Authorization", "Bearer $token")
                .put(FileProgressBody(post.file, mime.toMediaType()) { sent -> progress(sent * 0.95f / size) })
                .build()
        ).execute().jsonOrThrow()
        progress(1f)
        return "https://youtube.com/shorts/${video.getString("id")}"
    }
}
