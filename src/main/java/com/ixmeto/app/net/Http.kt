/*
 * Holds one shared OkHttp client, with a 30 s connect, 3 min read and 10 min write timeout, and
 * the JSON media type for request bodies. When the system property "ixmeto.api" holds a base URL,
 * every request goes there instead, path and query unchanged, with the original host in the
 * X-Original-Host header (the API stand-in in stubs/api answers it). It also turns OkHttp responses
 * into JSON or into an ApiException with a readable message, and picks the upload MIME type from a
 * file extension.
 */
package com.ixmeto.app.net

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject

object Http {
    val JSON: MediaType = "application/json; charset=UTF-8".toMediaType()

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.MINUTES)
        .writeTimeout(10, TimeUnit.MINUTES)
        .addInterceptor { chain ->
            val request = chain.request()
            val base = System.getProperty("ixmeto.api")?.toHttpUrl()
            chain.proceed(
                if (base == null) request
                else request.newBuilder()
                    .url(request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build())
                    .header("X-Original-Host", request.url.host)
                    .build()
            )
        }
        .build()
}

/** Lee el cuerpo y, si es 2xx, devuelve el JSON; si no, error legible. Siempre cierra la respuesta. */
fun Response.jsonOrThrow(): JSONObject {
    // The body is read inside use, so the response is closed before the status check; a missing
    // body becomes an empty string.
    val body = this.use { it.body?.string() } ?: ""
    if (!this.isSuccessful) throw ApiException(readableError(this.code, body))
    if (body.isBlank()) return JSONObject()
    return JSONObject(body)
}

/** Intenta sacar un mensaje claro de un JSON de error (formato TikTok o genérico). */
fun readableError(code: Int, text: String): String {
    val json = runCatching { JSONObject(text) }.getOrNull()
        ?: return "HTTP $code: ${text.take(300)}"
    val error = json.opt("error")
    if (error is JSONObject) {
        val errs = error.optJSONArray("errors")
        val reason = errs?.optJSONObject(0)?.optString("reason").orEmpty()
        val message = error.optString("message").ifEmpty { error.optString("error_msg") }
        val codeStr = error.optString("code").takeIf {
            it.isNotEmpty() && it != "ok" && it.any(Char::isLetter)
        }
        // The reason wins over a code that contains letters:
        // {"error":{"code":"access_token_invalid","message":"Token expired"}} gives
        // "access_token_invalid: Token expired", while a code of "ok" or "0" is dropped.
        val parts = listOfNotNull(reason.ifEmpty { codeStr }, message.ifEmpty { null })
        return parts.joinToString(": ").ifEmpty { "HTTP $code" }
    }
    if (error is String) {
        return "$error: ${json.optString("error_description")}"
    }
    return "HTTP $code: ${text.take(300)}"
}

/**
 * A .mov or .MOV extension gives video/quicktime; every other file is sent as video/mp4.
 */
fun videoMime(file: File): String {
    return if (file.extension.equals("mov", ignoreCase = true)) "video/quicktime" else "video/mp4"
}
