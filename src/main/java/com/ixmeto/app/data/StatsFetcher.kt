/*
 * Reads views, likes and comments of published posts through the Graph API. instagram lists the
 * connected Instagram account's media and keys their counters by permalink, the link that
 * InstagramPublisher returns; facebook reads one reel's counters from the link that
 * FacebookPublisher returns. A figure the API doesn't give stays null. A missing account, a failed
 * call or a link that isn't a Facebook reel gives an empty map or null, so the list still shows.
 */
package com.ixmeto.app.data

import android.content.Context
import com.ixmeto.app.auth.MetaAuth
import com.ixmeto.app.net.Http
import com.ixmeto.app.net.jsonOrThrow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

object StatsFetcher {
    suspend fun instagram(ctx: Context): Map<String, Stats> = withContext(Dispatchers.IO) {
        val store = AccountStore.get(ctx)
        val igId = store.igUserId ?: return@withContext emptyMap()
        val token = store.igToken ?: store.fbPageToken ?: return@withContext emptyMap()
        runCatching {
            val media = get("$igId/media", token, "permalink,like_count,comments_count,insights.metric(views)")
                .getJSONArray("data")
            (0 until media.length()).map { media.getJSONObject(it) }.filter { it.has("permalink") }.associate {
                val views = it.optJSONObject("insights")?.optJSONArray("data")?.optJSONObject(0)
                    ?.optJSONArray("values")?.optJSONObject(0)?.number("value")
                it.getString("permalink") to Stats(views, it.number("like_count"), it.number("comments_count"))
            }
        }.getOrDefault(emptyMap())
    }

    suspend fun facebook(ctx: Context, link: String): Stats? = withContext(Dispatchers.IO) {
        val id = link.substringAfter("facebook.com/reel/", "").trimEnd('/')
        val token = AccountStore.get(ctx).fbPageToken
        if (id.isEmpty() || token == null) return@withContext null
        runCatching {
            val v = get(id, token, "views,likes.summary(true),comments.summary(true)")
            Stats(
                v.number("views"),
                v.optJSONObject("likes")?.optJSONObject("summary")?.number("total_count"),
                v.optJSONObject("comments")?.optJSONObject("summary")?.number("total_count"),
            )
        }.getOrNull()
    }

    private fun get(path: String, token: String, fields: String): JSONObject {
        val url = "${MetaAuth.GRAPH}/$path".toHttpUrl().newBuilder()
            .addQueryParameter("fields", fields)
            .addQueryParameter("access_token", token).build()
        return Http.client.newCall(Request.Builder().url(url).build()).execute().jsonOrThrow()
    }

    private fun JSONObject.number(key: String): Long? = if (has(key)) optLong(key) else null
}
