/*
 * Holds one shared OkHttp client, with a 30 s connect, 3 min read and 10 min write timeout, and
 * the JSON media type for request bodies. When the system property "ixmeto.api" holds a base URL,
 * every request goes there instead, path and query unchanged, with the original host in the
 * X-Original-Host header (the API stand-in in stubs/api answers it).
 */
package com.ixmeto.app.net

import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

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
