/*
 * Publishes a video post to TikTok in three stages: an init call returns a publish id and an
 * upload URL, the file is sent as byte-range PUT requests, and a status endpoint is polled until
 * TikTok reports the post delivered or failed. publish chooses direct or inbox mode from stored
 * settings and retries in inbox mode when a direct post is rejected as unaudited_client. Every
 * JSON request goes through call, which unwraps TikTok's error envelope. Progress runs from 0 to
 * 0.9 during the upload and reaches 1 on completion.
 */
package com.ixmeto.app.publish

import android.content.Context

import com.ixmeto.app.auth.TikTokAuth
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.net.ApiException
import com.ixmeto.app.net.FileProgressBody
import com.ixmeto.app.net.Http
import com.ixmeto.app.net.jsonOrThrow
import com.ixmeto.app.net.videoMime

import kotlinx.coroutines.delay

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * TikTok → API Content Posting v2 (FILE_UPLOAD)
 *
 *  1) init (directo o por bandeja de entrada) → publish_id + upload_url.
 *  2) Subida del archivo por trozos con Content-Range.
 *  3) Status hasta PUBLISH_COMPLETE / SEND_TO_USER_INBOX.
 *
 * Si la app no está auditada, TikTok responde unaudited_client → reintento
 * automático por bandeja de entrada.
 */
object TikTokPublisher : Publisher {

    private const val API = "https://open.tiktokapis.com/v2/post/publish"

    override suspend fun publish(
        ctx: Context, post: Post, progress: (Float) -> Unit,
    ): String {
        val store = AccountStore.get(ctx)
        val token = TikTokAuth.validToken(ctx)
        val who = TikTokAuth.activeName(ctx)?.let { " — cuenta «$it»" } ?: ""
        return try {
            // The stored mode "inbox" selects the draft path, and the same token is reused if the
            // call is retried.
            upload(post, token, draft = store.tiktokMode == "inbox",
                privacy = store.tiktokPrivacy, progress = progress) + who
        } catch (e: ApiException) {
            // Only unaudited_client errors get a single inbox retry; any other ApiException, or a
            // failure during the retry, propagates to the caller.
            if (e.message?.contains("unaudited_client") == true) {
                // Reintento por bandeja de entrada
                upload(post, token, draft = true, privacy = store.tiktokPrivacy,
                    progress = progress) + who +
                    " (TikTok no permite publicar directo hasta que apruebe la app)"
            } else throw e
        }
    }

    private suspend fun upload(
        post: Post, token: String, draft: Boolean, privacy: String,
        progress: (Float) -> Unit,
    ): String {
        val size = post.file.length()
        // Files up to 64 MB go as one chunk equal to the whole file, and larger files use 10 MB
        // chunks.
        val chunkSize = if (size <= 64L shl 20) size else 10L shl 20
        // Integer division drops the remainder, so a 105 MB file gives 10 chunks and the last one
        // also carries the extra 5 MB.
        val totalChunks = (size / chunkSize).toInt().coerceAtLeast(1)
        val source = JSONObject()
            .put("source", "FILE_UPLOAD")
            .put("video_size", size)
            .put("chunk_size", chunkSize)
            .put("total_chunk_count", totalChunks)
        val body = JSONObject().put("source_info", source)
        // Only direct posts send post_info, and the caption is cut to 2200 characters; inbox
        // uploads send source_info alone.
        if (!draft) body.put("post_info", JSONObject()
            .put("title", post.caption.take(2200))
            .put("privacy_level", allowedPrivacy(token, privacy))
            .put("disable_comment", false)
            .put("disable_duet", false)
            .put("disable_stitch", false))

        val path = if (draft) "/inbox/video/init/" else "/video/init/"
        val init = call(token, API + path, body)
        val publishId = init.getString("publish_id")
        val uploadUrl = init.getString("upload_url")

        for (i in 0 until totalChunks) {
            val start = i * chunkSize
            // Ranges are inclusive, so with 10 MB chunks chunk 0 covers bytes 0-10485759 and the
            // last chunk always ends at size - 1.
            val end = if (i == totalChunks - 1) size - 1 else start + chunkSize - 1
            Http.client.newCall(
                Request.Builder().url(uploadUrl)
                    .header("Content-Range", "bytes $start-$end/$size")
                    .put(FileProgressBody(post.file, videoMime(post.file).toMediaType(),
                        start, end - start + 1) { w ->
                        progress((start + w) * 0.9f / size)
                    })
                    .build()
            ).execute().use { resp ->
                if (resp.code !in listOf(200, 201, 206)) {
                    throw ApiException("TikTok subida HTTP ${resp.code}: ${resp.body?.string().orEmpty().take(300)}")
                }
            }
        }

        // Polls up to 60 times 5 s apart, about five minutes; statuses other than the three below
        // keep the loop going.
        repeat(60) {
            val st = call(token, "$API/status/fetch/",
                JSONObject().put("publish_id", publishId))
            when (st.optString("status")) {
                "SEND_TO_USER_INBOX" -> { progress(1f)
                    return "Enviado a TikTok: abre la app de TikTok → Bandeja de entrada → Notificaciones del sistema, toca el aviso y publícalo" }
                "PUBLISH_COMPLETE" -> { progress(1f); return "Publicado en TikTok" }
                "FAILED" -> throw ApiException("TikTok: ${st.optString("fail_reason")}")
            }
            delay(5_000)
        }
        // Running out of polls is not treated as a failure; the caller gets the publish id
        // instead.
        return "Subido; TikTok sigue procesándolo (id $publishId)"
    }

    /** privacy_level elegido si TikTok lo permite; si no, el primero permitido. */
    private fun allowedPrivacy(token: String, wanted: String): String {
        // Creator info is fetched on every direct post. If it has no option list, or the list is
        // empty, the requested level is sent unchanged.
        val data = call(token, "$API/creator_info/query/", JSONObject())
        val options = data.optJSONArray("privacy_level_options")
            ?: return wanted
        val list = (0 until options.length()).map { options.getString(it) }
        return if (wanted in list) wanted else list.firstOrNull() ?: wanted
    }

    private const val MB = 1L shl 20

    private fun call(token: String, url: String, body: JSONObject): JSONObject {
        val resp = Http.client.newCall(
            Request.Builder().url(url)
                .header("Authorization", "Bearer $token")
                .post(body.toString().toRequestBody(Http.JSON)).build()
        ).execute()
        val json = resp.jsonOrThrow()
        val err = json.optJSONObject("error")
        // An error object whose code is "ok" means success; any other code becomes an ApiException
        // that uses message, falling back to code.
        if (err != null && err.optString("code") != "ok") {
            throw ApiException("TikTok: ${err.optString("message", err.optString("code"))}")
        }
        // A missing data object yields an empty one, so getString on absent keys in callers throws
        // JSONException.
        return json.optJSONObject("data") ?: JSONObject()
    }
}
