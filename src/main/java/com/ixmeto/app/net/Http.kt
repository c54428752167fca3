/*
 * Holds one shared OkHttp client, with a 30 s connect, 3 min read and 10 min write timeout, and
 * the JSON media type for request bodies.
 */
package com.ixmeto.app.net

import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

object Http {
    val JSON: MediaType = "application/json; charset=UTF-8".toMediaType()

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.MINUTES)
        .writeTimeout(10, TimeUnit.MINUTES)
        .build()
}
