/*
 * Publishes a video as a Reel on the connected Facebook page in three Graph API requests. A start
 * call yields a video id, one request uploads the whole file, and a finish call publishes it with
 * the caption. The page token is used in every step, and the video id ties the steps together.
 */
package com.ixmeto.app.publish

import android.content.Context
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.net.ApiException
import com.ixmeto.app.net.FileProgressBody
import com.ixmeto.app.net.Http
import com.ixmeto.app.net.jsonOrThrow
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request

// Facebook Reels vía Graph API (3 pasos).
object FacebookPublisher : Publisher {
    override suspend fun publish(ctx: Context, post: Post, progress: (Float) -> Unit): String {
        val acct = AccountStore.get(ctx)
        // A missing page id or token fails before any request is sent.
        val pageId = acct.fbPageId ?: throw ApiException("Facebook no está conectado")
        val token = acct.fbPageToken ?: throw ApiException("Facebook no está conectado")
        // The size is sent as file_size and scales progress. With 40 of 100 MB sent, the upload
        // reports 40 × 0.9 / 100 = 0.36, and the last tenth is held back until finish.
        val size = post.file.length()
        // 1) start
        val start = Http.client.newCall(
            Request.Builder().url("https://graph.facebook.com/v21.0/$pageId/video_reels")
                .post(
                    FormBody.Builder().add("upload_phase", "start").add("access_token", token)
                        .build()
                ).build()
        ).execute().jsonOrThrow()
        val videoId = start.getString("video_id")
        // When upload_url is absent, optString returns an empty string, so the upload address is
        // built from the video id.
        val uploadUrl = start.optString("upload_url")
            .ifEmpty { "https://rupload.facebook.com/video-upload/v21.0/$videoId" }
        // 2) subida
        Http.client.newCall(
            Request.Builder().url(uploadUrl)
                .header("Authorization", "OAuth $token")
                .header("offset", "0").header("file_size", size.toString())
                .post(
                    FileProgressBody(post.file, "application/octet-stream".toMediaType()) { sent ->
                        progress(sent * 0.9f / size)
                    }
                ).build()
        ).execute().jsonOrThrow()
        // 3) finish
        val fin = Http.client.newCall(
            Request.Builder().url("https://graph.facebook.com/v21.0/$pageId/video_reels")
                .post(
                    FormBody.Builder().add("upload_phase", "finish").add("video_id", videoId)
                        .add("video_state", "PUBLISHED").add("description", post.caption)
                        .add("access_token", token).build()
                ).build()
        ).execute().jsonOrThrow()
        // Because the default is true, a response with no success field counts as published. Only
        // an explicit false throws.
        if (!fin.optBoolean("success", true))
            throw ApiException("Facebook rechazó el Reel: $fin")
        progress(1f)
        return "https://www.facebook.com/reel/$videoId"
    }
}
