/*
 * Publishes a post's video to a VK community in two steps: an API method returns an upload URL,
 * then the file is posted there as multipart, and the video id from either response builds the
 * public link. publish resolves the group and a token, runs that flow, and replaces an
 * access-denied error with a user-facing hint. Every method request goes through call, which adds
 * the token and version and turns an error object into an ApiException, while upload reports
 * progress as a fraction of the file size.
 */
package com.ixmeto.app.publish

import android.content.Context
import com.ixmeto.app.auth.VkAuth
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.net.ApiException
import com.ixmeto.app.net.FileProgressBody
import com.ixmeto.app.net.Http
import com.ixmeto.app.net.jsonOrThrow
import com.ixmeto.app.net.videoMime
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import org.json.JSONObject

/** Publica vídeos en una comunidad de VK. */
object VkPublisher : Publisher {
    /**
     * API version sent as the v parameter with every method call.
     */
    private const val V = "5.199"
    private const val API = "https://api.vk.com/method"
    private const val LUGO_RIMA = "232475510"

    override suspend fun publish(ctx: Context, post: Post, progress: (Float) -> Unit): String {
        // Whitespace and a leading minus are removed, so " -12345 " becomes "12345"; the link
        // builders add the minus back. An empty value falls back to LUGO_RIMA.
        val groupId = AccountStore.get(ctx).vkGroupId.trim().trimStart('-').ifEmpty { LUGO_RIMA }
        // The token is fetched outside the try, so its failures propagate unchanged.
        val token = VkAuth.validToken(ctx)
        return try {
            publishVideo(post, groupId, token, progress)
        } catch (e: ApiException) {
            // Only messages containing "Access denied", in any case, are replaced with the hint;
            // every other ApiException is rethrown as is.
            if (e.message?.contains("Access denied", ignoreCase = true) == true)
                throw ApiException("VK no deja subir videos a la comunidad $groupId con esta cuenta. " +
                    "Revisa que seas administrador o editor, que la sección «Videos» de la comunidad esté " +
                    "activada, y vuelve a conectar VK para dar el permiso de comunidades.")
            throw e
        }
    }

    /** Sube el vídeo como un Clip vertical corto a la comunidad. */
    @Suppress("unused")
    private fun publishClip(post: Post, groupId: String, token: String, progress: (Float)->Unit): String {
        val size = post.file.length()
        val create = call("shortVideo.create", token,
            "group_id" to groupId, "file_size" to "$size",
            "description" to post.caption.take(2200), "wallpost" to "1")
        val uploadUrl = create.getString("upload_url")
        val res = upload(uploadUrl, "file", post, progress)
        val videoId = res.optLong("video_id", create.optLong("video_id"))
        runCatching { call("shortVideo.publish", token, "group_id" to groupId, "video_id" to "$videoId") }
        return "https://vk.com/clip-${groupId}_$videoId"
    }

    private fun publishVideo(post: Post, groupId: String, token: String, progress: (Float) -> Unit): String {
        // Name falls back from title to the first caption line to "Reel"; a blank title with
        // caption "Sunset\nday two" gives "Sunset".
        val name = post.title.ifBlank { post.caption.lineSequence().firstOrNull().orEmpty() }.ifBlank { "Reel" }
        val save = call("video.save", token,
            "name" to name.take(128), "description" to post.caption,
            "wallpost" to "1", "group_id" to groupId)
        val uploadUrl = save.getString("upload_url")
        val res = upload(uploadUrl, "video_file", post, progress)
        // Prefers the id returned by the upload server and falls back to the one from video.save;
        // if neither has it, optLong yields 0.
        val videoId = res.optLong("video_id", save.optLong("video_id"))
        return "https://vk.com/video-${groupId}_$videoId"
    }

    private fun call(method: String, token: String, vararg params: Pair<String, String>): JSONObject {
        // The token and version go first, then the caller's pairs in order, all sent as a
        // form-encoded POST.
        val form = FormBody.Builder().add("access_token", token).add("v", V)
        params.forEach { form.add(it.first, it.second) }
        val resp = Http.client.newCall(Request.Builder().url("$API/$method").post(form.build()).build()).execute()
        val json = resp.jsonOrThrow()
        // A successful HTTP response can still carry an error object, so it is checked after
        // jsonOrThrow and reported with the method name.
        json.optJSONObject("error")?.let { throw ApiException("VK $method: ${it.optString("error_msg")}") }
        return json.getJSONObject("response")
    }

    private fun upload(url: String, field: String, post: Post, progress: (Float) -> Unit): JSONObject {
        // Progress is bytes sent divided by file length; 5 MB sent of a 20 MB file reports 0.25.
        val total = post.file.length()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(
            field, post.file.name, FileProgressBody(post.file, videoMime(post.file).toMediaType(),
                onProgress = { progress(it.toFloat() / total) })
        ).build()
        val resp = Http.client.newCall(Request.Builder().url(url).post(body).build()).execute()
        val json = resp.jsonOrThrow()
        // The upload server's error value is shown raw through opt, whatever its JSON type.
        if (json.has("error")) throw ApiException("VK subida: ${json.opt("error")}")
        return json
    }
}
