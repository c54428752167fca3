/*
 * Publishes a video as an Instagram Reel in four sequential Graph API calls: create a resumable
 * REELS container, upload the file bytes, poll the container until processing ends, then publish
 * and look up the permalink. One progress callback receives 0 to 0.8 during upload, 0.8 to about
 * 0.95 while polling, then 1.
 */
package com.ixmeto.app.publish

import android.content.Context
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.net.ApiException
import com.ixmeto.app.net.FileProgressBody
import com.ixmeto.app.net.Http
import com.ixmeto.app.net.jsonOrThrow
import kotlinx.coroutines.delay
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request

/**
 * Publishes Instagram Reels via the Graph API.
 */
object InstagramPublisher : Publisher {
    /**
     * A missing account id or token throws ApiException before any request is sent.
     */
    override suspend fun publish(ctx: Context, post: Post, progress: (Float) -> Unit): String {
        val store = AccountStore.get(ctx)
        val igUserId = store.igUserId ?: throw ApiException("Elige una cuenta de Instagram en Cuentas")
        // Prefer the Instagram token; fall back to the page token.
        val token = store.igToken ?: store.fbPageToken ?: throw ApiException("Instagram no está conectado")
        // Sent as the file_size header and used as the upload progress denominator; 50 of 100 MB
        // read reports 0.4.
        val fileSize = post.file.length()

        // 1) Create the REELS container (resumable upload).
        val container = Http.client.newCall(
            Request.Builder()
                .url("https://graph.facebook.com/v21.0/$igUserId/media")
                .post(
                    FormBody.Builder()
                        .add("media_type", "REELS")
                        .add("upload_type", "resumable")
                        .add("caption", post.caption.take(2200))
                        .add("share_to_feed", "true")
                        .add("access_token", token)
                        .build()
                ).build()
        ).execute().jsonOrThrow()
        val containerId = container.getString("id")
        // The container's "uri" is the upload target when present; an empty or absent value falls
        // back to the rupload URL built from containerId.
        val uploadUrl = container.optString("uri")
            .ifEmpty { "https://rupload.facebook.com/ig-api-upload/v21.0/$containerId" }

        // 2) Upload the binary to the resumable endpoint.
        Http.client.newCall(
            Request.Builder()
                .url(uploadUrl)
                .header("Authorization", "OAuth $token")
                .header("offset", "0")
                .header("file_size", "$fileSize")
                .post(
                    FileProgressBody(post.file, "application/octet-stream".toMediaType()) { read ->
                        progress(read * 0.8f / fileSize)
                    }
                ).build()
        ).execute().jsonOrThrow()

        // 3) Poll until processed (waited is in seconds).
        var waited = 0
        // FINISHED leaves the loop, ERROR or EXPIRED throws with the status text, and any other
        // value waits 5 s and polls again.
        while (true) {
            val status = Http.client.newCall(
                Request.Builder()
                    .url("https://graph.facebook.com/v21.0/$containerId?fields=status_code,status&access_token=$token")
                    .build()
            ).execute().jsonOrThrow()
            when (status.optString("status_code")) {
                "FINISHED" -> break
                "ERROR", "EXPIRED" ->
                    throw ApiException("Instagram no pudo procesar el video: ${status.optString("status")}")
            }
            // The check precedes the sleep, so waited reaches 605 before the next unfinished poll
            // throws.
            if (waited > 600) throw ApiException("Instagram tardó demasiado en procesar el video")
            delay(5000)
            waited += 5
            // Adds up to 0.15 over 600 seconds on top of the upload's 0.8, e.g. waited 300 gives
            // 0.875.
            progress(waited / 600f * 0.15f + 0.8f)
        }

        // 4) Publish.
        val mediaId = Http.client.newCall(
            Request.Builder()
                .url("https://graph.facebook.com/v21.0/$igUserId/media_publish")
                .post(
                    FormBody.Builder()
                        .add("creation_id", containerId)
                        .add("access_token", token)
                        .build()
                ).build()
        ).execute().jsonOrThrow().getString("id")

        progress(1f)
        // The media is already published here, so any failure fetching the permalink yields the
        // id-based message rather than an exception.
        return runCatching {
            Http.client.newCall(
                Request.Builder()
                    .url("https://graph.facebook.com/v21.0/$mediaId?fields=permalink&access_token=$token")
                    .build()
            ).execute().jsonOrThrow().getString("permalink")
        }.getOrDefault("Publicado (id $mediaId)")
    }
}
