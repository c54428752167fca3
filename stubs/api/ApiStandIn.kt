/*
 * A stand-in, on loopback, for the platform APIs the app calls: Google and Facebook sign-in, the
 * Graph API (Pages, Reels, Instagram), TikTok (login and Content Posting), VK ID and the VK API,
 * YouTube resumable uploads, Pexels video search and the app's update feed. Its state lives in
 * memory: the tokens and codes it issued, pages, uploads, containers, posts and counters, seeded
 * from stubs/api/standin.json. The tests and the README's start command use it; the app's client
 * sends every request here when the system property ixmeto.api is set, with the original host in
 * the X-Original-Host header.
 */
package stubs.api

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

object ApiStandIn {
    private var base: String? = null

    // Kept here so the level set on it is not lost when the logger is collected.
    private val log = Logger.getLogger(MockWebServer::class.java.name)

    /** Starts the server once (idempotent), sets System property "ixmeto.api" to its base URL, returns the base. */
    @Synchronized
    fun start(): String {
        val url = base ?: MockWebServer().run {
            log.level = Level.WARNING
            dispatcher = Router(JSONObject(File("stubs/api/standin.json").readText()), this)
            start(InetAddress.getByName("127.0.0.1"), 0)
            "http://127.0.0.1:$port"
        }.also { base = it }
        System.setProperty("ixmeto.api", url)
        return url
    }
}

/** Thrown by checks deep in a handler; the router answers with its response. */
private class Fail(val response: MockResponse) : Exception()

/** One request, with its original host, query or form parameters and body read once. */
private class Call(r: RecordedRequest) {
    val host = r.getHeader("X-Original-Host").orEmpty().substringBefore(':').lowercase()
    val method = r.method.orEmpty()
    val url = r.requestUrl!!
    val path: String = url.encodedPath
    val body: ByteArray = r.body.readByteArray()
    private val headers = r.headers
    private val form: Map<String, String> =
        if (header("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded"))
            String(body).split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
        else emptyMap()
    val json: JSONObject by lazy { runCatching { JSONObject(String(body)) }.getOrElse { JSONObject() } }

    fun header(name: String): String? = headers[name]
    fun param(name: String): String? = url.queryParameter(name) ?: form[name]
    fun bearer(prefix: String = "Bearer "): String? = header("Authorization")?.removePrefix(prefix)?.trim()
}

/** What an issued token or refresh token stands for: kind, owner (email, page, user id), scope. */
private class Tok(val kind: String, val who: String, val scope: String = "", val device: String = "")

/** An authorization code waiting to be exchanged with its PKCE challenge. */
private class Grant(
    val kind: String, val user: JSONObject, val client: String, val redirect: String,
    val challenge: String, val scope: String, val device: String = "",
) {
    var used = false
}

private class Page(val id: String, val name: String, val igId: String?, val igName: String?)

/** A published Facebook video or Instagram reel; owner is the page id or the Instagram id. */
private class Video(val id: String, val owner: String, val ig: Boolean, val likes: Long, val comments: Long) {
    var views = 0L
    var caption = ""
    var bytes: ByteArray? = null
}

/** A Facebook reel before finish, or an Instagram container before publish, with its upload. */
private class Pending(val id: String, val owner: String, val ig: Boolean, val caption: String) {
    var size = -1L
    var data = ByteArray(0)
    var publishedId: String? = null
    val uploaded get() = size >= 0 && data.size.toLong() == size
}

private class TikTokUpload(
    val n: Long, val openId: String, val token: String, val inbox: Boolean,
    val size: Long, val chunk: Long, val count: Long,
) {
    val chunks = HashMap<Long, ByteArray>()
    val complete get() = chunks.size.toLong() == count
}

private class VkVideo(val id: Long, val owner: Long) {
    var bytes: ByteArray? = null
}

private class YtSession(val id: String, val email: String, val meta: JSONObject, val length: Long) {
    var video: JSONObject? = null
}

private const val MB = 1L shl 20
private val VERSION = Regex("v\\d+\\.\\d+")
private val PRIVACY = listOf("PUBLIC_TO_EVERYONE", "MUTUAL_FOLLOW_FRIENDS", "FOLLOWER_OF_CREATOR", "SELF_ONLY")

private class Router(data: JSONObject, private val server: MockWebServer) : Dispatcher() {
    private val random = SecureRandom()
    private var nextId = 1795100000000001L
    private var nextN = 7301000000000000001L
    private val tokens = HashMap<String, Tok>()
    private val codes = HashMap<String, Grant>()

    private val metaUser = data.getJSONObject("meta")
    private val pages = objects(data.getJSONArray("pages")).map { p ->
        val ig = p.optJSONObject("instagram")
        Page(p.getString("id"), p.getString("name"), ig?.getString("id"), ig?.getString("username"))
    }
    private val videos = LinkedHashMap<String, Video>()
    private val pending = HashMap<String, Pending>()
    private val googleEmails = strings(data.getJSONObject("google").getJSONArray("emails"))
    private val tiktokUsers = objects(data.getJSONObject("tiktok").getJSONArray("users"))
    private val tiktokUploads = HashMap<String, TikTokUpload>()
    private val vkUsers = objects(data.getJSONObject("vk").getJSONArray("users"))
    private val vkUploads = HashMap<String, VkVideo>()
    private var nextVkVideo = 456239017L
    private val ytSessions = HashMap<String, YtSession>()
    private val pexelsKeys = strings(data.getJSONObject("pexels").getJSONArray("keys"))
    private val clips = objects(data.getJSONObject("pexels").getJSONArray("videos"))
    private val update = data.getJSONObject("update")

    init {
        // Seeded posts keep the counters from the data file; new posts start at zero.
        for (p in objects(data.getJSONArray("pages"))) {
            val igId = p.optJSONObject("instagram")?.getString("id")
            for ((key, owner) in listOf("media" to igId, "videos" to p.getString("id"))) {
                for (m in objects(p.optJSONArray(key))) {
                    val v = Video(m.getString("id"), owner!!, key == "media", m.optLong("likes"), m.optLong("comments"))
                    v.views = m.optLong("views")
                    v.caption = m.optString("caption")
                    videos[v.id] = v
                }
            }
        }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // Drops MockWebServer's own log of requests, so uploads are not kept twice.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        val c = Call(request)
        return synchronized(this) {
            try {
                route(c)
            } catch (f: Fail) {
                f.response
            }
        }
    }

    private fun route(c: Call): MockResponse = when (c.host) {
        "accounts.google.com" -> googleSignIn(c)
        "www.facebook.com" -> facebookSignIn(c)
        "graph.facebook.com" -> graph(c)
        "rupload.facebook.com" -> rupload(c)
        "scontent.cdninstagram.com", "video.xx.fbcdn.net" -> mediaFile(c)
        "www.tiktok.com" -> tiktokAuthorize(c)
        "open.tiktokapis.com" -> tiktok(c)
        "open-upload.tiktokapis.com" -> tiktokUpload(c)
        "id.vk.com" -> vkId(c)
        "api.vk.com" -> vkApi(c)
        "vu.vk.com" -> vkUpload(c)
        "www.googleapis.com" -> youtube(c)
        "api.pexels.com" -> pexelsSearch(c)
        "videos.pexels.com" -> pexelsFile(c)
        "ixmeto.app" -> updateFeed(c)
        else -> notFound()
    }

    // ---- Google and Facebook sign-in (implicit grant) ----

    private fun googleSignIn(c: Call): MockResponse {
        if (c.method != "GET" || c.path != "/o/oauth2/v2/auth") return notFound()
        val redirect = c.param("redirect_uri")
        if (redirect.isNullOrEmpty() || c.param("client_id").isNullOrEmpty() || c.param("response_type") != "token")
            return text(400, "Error 400: invalid_request (response_type=token, client_id and redirect_uri are required)")
        val scope = c.param("scope").orEmpty()
        val email = c.param("login_hint") ?: googleEmails.first()
        // Without login_hint, the first seeded email signs in. This stub answers at once with a
        // redirect that carries the token, and it checks client_id only for presence. Google's
        // endpoint first shows its sign-in and consent page and refuses an unregistered client_id.
        val token = issue("ya29.a0", Tok("google", email, scope))
        return redirectTo("$redirect#" + query(
            "access_token" to token, "token_type" to "Bearer", "expires_in" to "3599",
            "scope" to scope, "state" to c.param("state")))
    }

    private fun facebookSignIn(c: Call): MockResponse {
        val version = c.path.trim('/').substringBefore('/')
        if (c.method != "GET" || c.path != "/$version/dialog/oauth" || !version.matches(VERSION)) return notFound()
        val redirect = c.param("redirect_uri")
        if (redirect.isNullOrEmpty() || c.param("client_id").isNullOrEmpty() || c.param("response_type") != "token")
            return text(400, "Invalid request: response_type=token, client_id and redirect_uri are required")
        // The token always belongs to the seeded user and carries the requested scope as given.
        // This stub shows no login dialog and does not check client_id, unlike Facebook, which
        // shows its dialog first and refuses an unknown app id.
        val token = issue("EAAI", Tok("fb-user", metaUser.getString("id"), c.param("scope").orEmpty()))
        return redirectTo("$redirect#" + query(
            "access_token" to token, "data_access_expiration_time" to "${System.currentTimeMillis() / 1000 + 7776000}",
            "expires_in" to "5183944", "state" to c.param("state")))
    }

    // ---- Graph API ----

    private fun graph(c: Call): MockResponse {
        val seg = c.path.trim('/').split('/')
        if (seg.size !in 2..3 || !seg[0].matches(VERSION)) return graphError(2500, "Unknown path components: ${c.path}")
        val t = metaToken(c.param("access_token") ?: c.bearer("OAuth "))
        val node = if (seg[1] == "me") t.who else seg[1]
        val edge = seg.getOrNull(2)
        val fields = fieldNames(c.param("fields"))
        val limit = c.param("limit")?.toIntOrNull() ?: 25
        val get = c.method == "GET"
        return when {
            node == metaUser.getString("id") && edge == null && get ->
                ok(obj("id" to node, "name" to metaUser.getString("name")).only(fields))
            node == metaUser.getString("id") && edge == "accounts" && get -> ok(obj("data" to pages.map {
                pageJson(it).put("access_token", issue("EAAI", Tok("fb-page", it.id))).only(fields)
            }))
            edge == "video_reels" && c.method == "POST" -> videoReels(c, t, page(node, c))
            edge == "media" && c.method == "POST" -> createContainer(c, t, igPage(node, c))
            edge == "media_publish" && c.method == "POST" -> publishContainer(c, t, igPage(node, c))
            // Only the newest `limit` items come back, and the reply has no paging object, so
            // older items cannot be reached. Graph list edges add paging cursors for that.
            edge == "media" && get -> {
                allow(t, igPage(node, c).id)
                ok(obj("data" to videos.values.filter { it.ig && it.owner == node }.reversed().take(limit)
                    .map { videoJson(it).only(fields) }))
            }
            edge == "videos" && get -> {
                allow(t, page(node, c).id)
                ok(obj("data" to videos.values.filter { !it.ig && it.owner == node }.reversed().take(limit)
                    .map { videoJson(it).only(fields) }))
            }
            edge == null && get -> ok(graphNode(t, node, c).only(fields))
            else -> unsupported(c, node)
        }
    }

    private fun graphNode(t: Tok, id: String, c: Call): JSONObject {
        pending[id]?.takeIf { it.ig }?.let { p ->
            allow(t, igPage(p.owner, c).id)
            // Containers here report only IN_PROGRESS, FINISHED or PUBLISHED, and they report
            // FINISHED as soon as every byte has arrived. Instagram takes time to process the
            // video and can also report ERROR or EXPIRED.
            val code = if (p.publishedId != null) "PUBLISHED" else if (p.uploaded) "FINISHED" else "IN_PROGRESS"
            return obj("id" to id, "status_code" to code, "status" to "$code: ${p.data.size} of ${p.size} bytes received")
        }
        videos[id]?.let { v ->
            allow(t, if (v.ig) igPage(v.owner, c).id else v.owner)
            return videoJson(v)
        }
        pages.firstOrNull { it.id == id }?.let { allow(t, it.id); return pageJson(it) }
        pages.firstOrNull { it.igId == id }?.let { p ->
            allow(t, p.id)
            return obj("id" to id, "username" to p.igName, "media_count" to videos.values.count { it.owner == id })
        }
        throw Fail(unsupported(c, id))
    }

    private fun videoReels(c: Call, t: Tok, p: Page): MockResponse {
        allow(t, p.id, pageTokenOnly = true)
        return when (c.param("upload_phase")) {
            "start" -> {
                val r = Pending(newId(), p.id, false, "")
                pending[r.id] = r
                ok(obj("video_id" to r.id, "upload_url" to "https://rupload.facebook.com/video-upload/v21.0/${r.id}"))
            }
            "finish" -> {
                val r = pending[c.param("video_id").orEmpty()]?.takeIf { !it.ig && it.owner == p.id }
                    ?: return graphError(100, "(#100) Invalid video_id for this page")
                if (!r.uploaded) return graphError(6000, "There was a problem uploading your video file: " +
                    "${r.data.size} bytes received, ${r.size.coerceAtLeast(0)} expected", sub = 1363130)
                if (r.publishedId == null) {
                    videos[r.id] = Video(r.id, p.id, false, 0, 0).apply {
                        caption = c.param("description").orEmpty()
                        bytes = r.data
                    }
                    r.publishedId = r.id
                }
                ok(obj("success" to true))
            }
            else -> graphError(100, "(#100) upload_phase must be start or finish")
        }
    }

    private fun createContainer(c: Call, t: Tok, p: Page): MockResponse {
        allow(t, p.id)
        val caption = c.param("caption").orEmpty()
        when {
            c.param("media_type") != "REELS" -> return graphError(100, "(#100) media_type must be REELS")
            // Only resumable uploads are taken here, while Instagram also accepts a video_url to
            // fetch the reel from.
            c.param("upload_type") != "resumable" -> return graphError(100, "(#100) Only upload_type=resumable is taken here")
            caption.length > 2200 -> return graphError(100, "(#100) The caption is longer than 2200 characters")
        }
        val box = Pending(newId(), p.igId!!, true, caption)
        pending[box.id] = box
        return ok(obj("id" to box.id, "uri" to "https://rupload.facebook.com/ig-api-upload/v21.0/${box.id}"))
    }

    private fun publishContainer(c: Call, t: Tok, p: Page): MockResponse {
        allow(t, p.id)
        val box = pending[c.param("creation_id").orEmpty()]?.takeIf { it.ig && it.owner == p.igId }
            ?: return graphError(100, "(#100) Param creation_id is not a container of this account")
        if (box.publishedId != null) return graphError(9007, "The media has already been published", sub = 2207008)
        if (!box.uploaded) return graphError(9007, "Media ID is not available: the media is not ready for publishing", sub = 2207027)
        val v = Video(newId(), box.owner, true, 0, 0).apply { caption = box.caption; bytes = box.data }
        videos[v.id] = v
        box.publishedId = v.id
        return ok(obj("id" to v.id))
    }

    private fun rupload(c: Call): MockResponse {
        val m = Regex("/(video-upload|ig-api-upload)/v\\d+\\.\\d+/(\\d+)").matchEntire(c.path)
        if (c.method != "POST" || m == null) return notFound()
        val t = metaToken(c.bearer("OAuth "))
        val ig = m.groupValues[1] == "ig-api-upload"
        val up = pending[m.groupValues[2]]?.takeIf { it.ig == ig } ?: return unsupported(c, m.groupValues[2])
        allow(t, if (ig) igPage(up.owner, c).id else up.owner)
        val size = c.header("file_size")?.toLongOrNull() ?: return graphError(100, "The file_size header is required")
        val offset = c.header("offset")?.toLongOrNull() ?: 0
        if (up.size >= 0 && up.size != size || offset != up.data.size.toLong() || offset + c.body.size > size)
            return graphError(100, "Upload mismatch: offset $offset, file_size $size, " +
                "${c.body.size} bytes sent, ${up.data.size} already stored")
        up.size = size
        up.data += c.body
        return ok(obj("success" to true))
    }

    private fun mediaFile(c: Call): MockResponse {
        val id = Regex("/v/(\\d+)\\.mp4").matchEntire(c.path)?.groupValues?.get(1)
        val v = videos[id.orEmpty()]?.takeIf { c.method == "GET" && it.ig == (c.host == "scontent.cdninstagram.com") }
            ?: return notFound()
        v.views++
        return bytes(v.bytes ?: clipBytes("meta-${v.id}"), "video/mp4")
    }

    private fun metaToken(token: String?): Tok =
        tokens[token.orEmpty()]?.takeIf { it.kind == "fb-user" || it.kind == "fb-page" }
            ?: throw Fail(graphError(190, "Invalid OAuth access token - Cannot parse access token"))

    /** A page token works only for its own page; the user's token works for reads and Instagram. */
    private fun allow(t: Tok, pageId: String, pageTokenOnly: Boolean = false) {
        if (t.kind == "fb-page" && t.who != pageId || t.kind == "fb-user" && pageTokenOnly)
            throw Fail(graphError(200, "(#200) This call needs the page access token of page $pageId"))
    }

    private fun page(id: String, c: Call) = pages.firstOrNull { it.id == id } ?: throw Fail(unsupported(c, id))
    private fun igPage(igId: String, c: Call) = pages.firstOrNull { it.igId == igId } ?: throw Fail(unsupported(c, igId))

    private fun pageJson(p: Page) = obj("id" to p.id, "name" to p.name,
        "instagram_business_account" to p.igId?.let { obj("id" to it, "username" to p.igName) })

    private fun videoJson(v: Video): JSONObject = if (v.ig) obj(
        "id" to v.id, "media_type" to "VIDEO", "media_product_type" to "REELS", "caption" to v.caption,
        "media_url" to "https://scontent.cdninstagram.com/v/${v.id}.mp4",
        "permalink" to "https://www.instagram.com/reel/C${v.id.toLong().toString(36)}/",
        "like_count" to v.likes, "comments_count" to v.comments,
        "insights" to obj("data" to listOf(obj("name" to "views", "period" to "lifetime",
            "values" to listOf(obj("value" to v.views)), "id" to "${v.id}/insights/views/lifetime"))),
    ) else obj(
        "id" to v.id, "description" to v.caption, "source" to "https://video.xx.fbcdn.net/v/${v.id}.mp4",
        "permalink_url" to "/reel/${v.id}/", "views" to v.views,
        "likes" to obj("data" to listOf<Any>(), "summary" to obj("total_count" to v.likes)),
        "comments" to obj("data" to listOf<Any>(), "summary" to obj("total_count" to v.comments)),
    )

    private fun graphError(code: Int, message: String, type: String = "OAuthException", sub: Int? = null) =
        json(400, obj("error" to obj("message" to message, "type" to type, "code" to code,
            "error_subcode" to sub, "fbtrace_id" to rnd(11))))

    private fun unsupported(c: Call, id: String) = graphError(100, "Unsupported ${c.method.lowercase()} request. " +
        "Object with ID '$id' does not exist, cannot be loaded due to missing permissions, or does not support " +
        "this operation.", "GraphMethodException", 33)

    // ---- TikTok ----

    private fun tiktokAuthorize(c: Call): MockResponse {
        if (c.method != "GET" || c.path != "/v2/auth/authorize/") return notFound()
        val redirect = c.param("redirect_uri")
        val challenge = c.param("code_challenge")
        if (redirect.isNullOrEmpty() || challenge.isNullOrEmpty() || c.param("client_key").isNullOrEmpty() ||
            c.param("response_type") != "code" || c.param("code_challenge_method") != "S256")
            return text(400, "invalid_request: client_key, response_type=code, redirect_uri and an S256 code_challenge are required")
        val user = pick(tiktokUsers, c.param("login_hint"), "username")
        val scope = c.param("scope").orEmpty()
        val code = rnd(40)
        codes[code] = Grant("tiktok", user, c.param("client_key")!!, redirect, challenge, scope)
        return redirectTo(redirect + sep(redirect) + query("code" to code, "scopes" to scope, "state" to c.param("state")))
    }

    private fun tiktok(c: Call): MockResponse {
        if (c.method == "POST" && c.path == "/v2/oauth/token/") return tiktokToken(c)
        val t = tokens[c.bearer().orEmpty()]?.takeIf { it.kind == "tiktok" }
            ?: return ttError(401, "access_token_invalid", "The access token is invalid or not found in the request.")
        val user = tiktokUsers.first { it.getString("open_id") == t.who }
        return when ("${c.method} ${c.path}") {
            "GET /v2/user/info/" -> ttOk(obj("user" to obj("open_id" to t.who,
                "display_name" to user.getString("display_name"), "username" to user.getString("username"))
                .only(fieldNames(c.param("fields")))))
            "POST /v2/post/publish/creator_info/query/" -> ttOk(obj(
                "creator_username" to user.getString("username"), "creator_nickname" to user.getString("display_name"),
                "privacy_level_options" to PRIVACY, "comment_disabled" to false, "duet_disabled" to false,
                "stitch_disabled" to false, "max_video_post_duration_sec" to 600))
            "POST /v2/post/publish/video/init/" -> tiktokInit(c, t, inbox = false)
            "POST /v2/post/publish/inbox/video/init/" -> tiktokInit(c, t, inbox = true)
            "POST /v2/post/publish/status/fetch/" -> {
                val up = tiktokUploads[c.json.optString("publish_id").substringAfterLast('.')]
                    ?.takeIf { it.openId == t.who }
                    ?: return ttError(400, "invalid_publish_id", "publish_id does not exist")
                // The status moves straight to PUBLISH_COMPLETE or SEND_TO_USER_INBOX when the
                // last chunk arrives, with no processing step between, and it never reports
                // FAILED. TikTok passes through further processing states and can fail.
                val status = if (!up.complete) "PROCESSING_UPLOAD" else if (up.inbox) "SEND_TO_USER_INBOX" else "PUBLISH_COMPLETE"
                ttOk(obj("status" to status, "uploaded_bytes" to up.chunks.values.sumOf { it.size.toLong() }))
            }
            else -> ttError(404, "not_found", "Unknown endpoint ${c.path}")
        }
    }

    private fun tiktokToken(c: Call): MockResponse = when (c.param("grant_type")) {
        "authorization_code" -> {
            // Here client_secret only has to be non-empty, whereas TikTok also checks that it
            // matches the client_key.
            if (c.param("client_secret").isNullOrEmpty()) throw Fail(oauthError("invalid_client", "client_secret is required", logId()))
            val g = redeem(c, "tiktok", "client_key")
            val openId = g.user.getString("open_id")
            tiktokTokens(openId, g.scope, issue("rft.", Tok("tiktok-refresh", openId, g.scope)))
        }
        "refresh_token" -> {
            val refresh = c.param("refresh_token").orEmpty()
            val r = tokens[refresh]?.takeIf { it.kind == "tiktok-refresh" }
                ?: throw Fail(oauthError("invalid_grant", "Refresh token is invalid or expired.", logId()))
            tiktokTokens(r.who, r.scope, refresh)
        }
        else -> oauthError("unsupported_grant_type", "grant_type must be authorization_code or refresh_token", logId())
    }

    // No token this stub issues ever expires, whatever expires_in says, unlike the real services,
    // whose tokens stop working after that time.
    private fun tiktokTokens(openId: String, scope: String, refresh: String) = ok(obj(
        "access_token" to issue("act.", Tok("tiktok", openId, scope)), "expires_in" to 86400, "open_id" to openId,
        "refresh_token" to refresh, "refresh_expires_in" to 31536000, "scope" to scope, "token_type" to "Bearer"))

    private fun tiktokInit(c: Call, t: Tok, inbox: Boolean): MockResponse {
        val src = c.json.optJSONObject("source_info")
        val size = src?.optLong("video_size") ?: 0
        val chunk = src?.optLong("chunk_size") ?: 0
        val count = src?.optLong("total_chunk_count") ?: 0
        val chunkOk = if (size < 5 * MB) chunk == size else chunk in 5 * MB..64 * MB
        if (src?.optString("source") != "FILE_UPLOAD" || size <= 0 || !chunkOk || count != maxOf(1L, size / chunk))
            return ttError(400, "invalid_params", "source_info must be FILE_UPLOAD with video_size > 0, chunk_size " +
                "equal to video_size under 5 MB or between 5 and 64 MB, and total_chunk_count = floor(video_size / chunk_size)")
        if (!inbox) {
            val info = c.json.optJSONObject("post_info")
            val privacy = info?.optString("privacy_level")
            if (privacy !in PRIVACY) return ttError(400, "invalid_params", "post_info.privacy_level must be one of $PRIVACY")
            if (info!!.optString("title").length > 2200) return ttError(400, "invalid_params", "title is longer than 2200 characters")
            // Every client counts as unaudited here, so a direct post passes only with SELF_ONLY.
            // TikTok lets audited clients post with the other privacy levels as well.
            if (privacy != "SELF_ONLY") return ttError(403, "unaudited_client_can_only_post_to_private_accounts",
                "Please review our integration guidelines: an unaudited client can only post with privacy_level SELF_ONLY.")
        }
        val up = TikTokUpload(nextN++, t.who, rnd(32), inbox, size, chunk, count)
        tiktokUploads["${up.n}"] = up
        return ttOk(obj("publish_id" to "v_pub_file~v2-1.${up.n}",
            "upload_url" to "https://open-upload.tiktokapis.com/video/?upload_id=${up.n}&upload_token=${up.token}"))
    }

    private fun tiktokUpload(c: Call): MockResponse {
        if (c.method != "PUT" || c.path != "/video/") return notFound()
        val up = tiktokUploads[c.param("upload_id").orEmpty()]?.takeIf { it.token == c.param("upload_token") }
            ?: return ttError(404, "invalid_params", "upload_id and upload_token do not match an upload")
        val range = Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(c.header("Content-Range").orEmpty())
            ?: return ttError(400, "invalid_params", "Content-Range must be bytes start-end/total")
        val (start, end, total) = range.groupValues.drop(1).map { it.toLong() }
        val index = start / up.chunk
        val expectedEnd = if (index == up.count - 1) up.size - 1 else start + up.chunk - 1
        if (total != up.size || start % up.chunk != 0L || index >= up.count || end != expectedEnd)
            return ttError(416, "invalid_params", "Range $start-$end/$total is not a chunk of this upload")
        if (c.body.size.toLong() != end - start + 1)
            return ttError(400, "invalid_params", "Body has ${c.body.size} bytes, the range needs ${end - start + 1}")
        up.chunks[index] = c.body
        return MockResponse().setResponseCode(if (up.complete) 201 else 206)
    }

    private fun ttOk(data: JSONObject) = ok(obj("data" to data, "error" to obj("code" to "ok", "message" to "", "log_id" to logId())))

    private fun ttError(status: Int, code: String, message: String) =
        json(status, obj("error" to obj("code" to code, "message" to message, "log_id" to logId())))

    // ---- VK ID and VK API ----

    private fun vkId(c: Call): MockResponse = when ("${c.method} ${c.path}") {
        "GET /authorize" -> {
            val redirect = c.param("redirect_uri")
            val challenge = c.param("code_challenge")
            if (redirect.isNullOrEmpty() || challenge.isNullOrEmpty() || c.param("client_id").isNullOrEmpty() ||
                c.param("response_type") != "code" || c.param("code_challenge_method") != "S256")
                text(400, "invalid_request: client_id, response_type=code, redirect_uri and an S256 code_challenge are required")
            else {
                val code = "vk2.a." + rnd(40)
                val device = rnd(43)
                val user = pick(vkUsers, c.param("login_hint"), "id")
                codes[code] = Grant("vk", user, c.param("client_id")!!, redirect, challenge,
                    c.param("scope").orEmpty().ifEmpty { "vkid.personal_info" }, device)
                redirectTo(redirect + sep(redirect) + query("code" to code, "state" to c.param("state"),
                    "device_id" to device, "type" to "code_v2", "expires_in" to "600"))
            }
        }
        "POST /oauth2/auth" -> when (c.param("grant_type")) {
            "authorization_code" -> {
                val g = redeem(c, "vk", "client_id")
                if (g.device != c.param("device_id")) throw Fail(oauthError("invalid_grant", "device_id does not match the code"))
                vkTokens(g.user.getLong("id").toString(), g.scope, g.device, c.param("state"))
            }
            "refresh_token" -> {
                val refresh = c.param("refresh_token").orEmpty()
                val r = tokens[refresh]?.takeIf { it.kind == "vk-refresh" && it.device == c.param("device_id") }
                    ?: throw Fail(oauthError("invalid_grant", "Refresh token is invalid, used or issued to another device"))
                tokens.remove(refresh)
                vkTokens(r.who, r.scope, r.device, c.param("state"))
            }
            else -> oauthError("unsupported_grant_type", "grant_type must be authorization_code or refresh_token")
        }
        else -> notFound()
    }

    private fun vkTokens(userId: String, scope: String, device: String, state: String?) = ok(obj(
        "access_token" to issue("vk2.a.", Tok("vk", userId, scope)),
        "refresh_token" to issue("vk2.r.", Tok("vk-refresh", userId, scope, device)),
        "expires_in" to 3600, "user_id" to userId.toLong(), "state" to state, "scope" to scope, "token_type" to "Bearer"))

    private fun vkApi(c: Call): MockResponse {
        if (c.method != "POST" && c.method != "GET" || !c.path.startsWith("/method/")) return notFound()
        val t = tokens[c.param("access_token").orEmpty()]?.takeIf { it.kind == "vk" }
            ?: return vkError(5, "User authorization failed: invalid access_token (4).")
        if (c.param("v").isNullOrEmpty()) return vkError(8, "Invalid request: v (version) is required")
        val user = vkUsers.first { it.getLong("id").toString() == t.who }
        val groups = objects(user.optJSONArray("groups"))
        return when (c.path.removePrefix("/method/")) {
            "users.get" -> vkOk(listOf(obj("id" to user.getLong("id"), "first_name" to user.getString("first_name"),
                "last_name" to user.getString("last_name"), "can_access_closed" to true, "is_closed" to false)))
            "groups.get" -> vkOk(obj("count" to groups.size, "items" to groups.map { g ->
                if (c.param("extended") == "1") JSONObject(g.toString()).put("is_admin", 1).put("admin_level", 3).put("type", "page")
                else g.getLong("id")
            }))
            "video.save" -> {
                val groupId = c.param("group_id")?.trim()?.trimStart('-').orEmpty()
                if ("video" !in t.scope.split(' ', ',')) return vkError(15, "Access denied: no access to call this method (scope video)")
                if (groupId.isNotEmpty() && groups.none { it.getLong("id").toString() == groupId })
                    return vkError(15, "Access denied: you are not an administrator or editor of community $groupId")
                val owner = if (groupId.isEmpty()) t.who.toLong() else -groupId.toLong()
                val title = c.param("name").orEmpty().ifEmpty { "Video" }
                val v = VkVideo(nextVkVideo++, owner)
                val hash = rnd(32)
                vkUploads[hash] = v
                vkOk(obj("upload_url" to "https://vu.vk.com/upload.php?act=add_video&oid=$owner&vid=${v.id}&hash=$hash&api=1",
                    "video_id" to v.id, "owner_id" to owner, "title" to title,
                    "description" to c.param("description").orEmpty(), "access_key" to rnd(18)))
            }
            else -> vkError(3, "Unknown method passed")
        }
    }

    private fun vkUpload(c: Call): MockResponse {
        if (c.method != "POST" || c.path != "/upload.php") return notFound()
        val v = vkUploads[c.param("hash").orEmpty()] ?: return ok(obj("error" to "invalid hash"))
        if (v.bytes != null) return ok(obj("error" to "video already uploaded"))
        val file = multipartPart(c, "video_file")
        if (file == null || file.isEmpty()) return ok(obj("error" to "no video_file in the request"))
        v.bytes = file
        val hash = MessageDigest.getInstance("MD5").digest(file).joinToString("") { "%02x".format(it) }
        return ok(obj("video_id" to v.id, "owner_id" to v.owner, "size" to file.size, "video_hash" to hash.take(18)))
    }

    /** The bytes of the form part with this name, found between the boundaries. */
    private fun multipartPart(c: Call, name: String): ByteArray? {
        val boundary = c.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return null
        val body = c.body.toByteString()
        val delimiter = "--$boundary".encodeUtf8()
        var at = body.indexOf(delimiter)
        while (at >= 0) {
            val headStart = at + delimiter.size + 2
            val next = body.indexOf(delimiter, headStart)
            if (next < 0) break
            val headEnd = body.indexOf("\r\n\r\n".encodeUtf8(), headStart)
            if (headEnd in 0 until next && body.substring(headStart, headEnd).utf8().contains("name=\"$name\""))
                return body.substring(headEnd + 4, next - 2).toByteArray()
            at = next
        }
        return null
    }

    private fun vkOk(response: Any) = ok(obj("response" to response))
    private fun vkError(code: Int, message: String) = ok(obj("error" to obj("error_code" to code, "error_msg" to message)))

    // ---- YouTube ----

    private fun youtube(c: Call): MockResponse {
        if (c.path != "/upload/youtube/v3/videos") return notFound()
        c.param("upload_id")?.let { return youtubeBytes(c, it) }
        if (c.method != "POST" || c.param("uploadType") != "resumable")
            return googleError(400, "INVALID_ARGUMENT", "badRequest", "Only uploadType=resumable is taken here")
        val t = tokens[c.bearer().orEmpty()]?.takeIf { it.kind == "google" }
            ?: return googleError(401, "UNAUTHENTICATED", "authError", "Request had invalid authentication credentials.", "Invalid Credentials")
        // The scope test is a substring match, so any scope naming youtube passes here, read-only
        // ones included. YouTube does not accept those for uploads.
        if ("youtube" !in t.scope)
            return googleError(403, "PERMISSION_DENIED", "insufficientPermissions", "Request had insufficient authentication scopes.")
        if (c.json.optJSONObject("snippet")?.optString("title").isNullOrBlank())
            return googleError(400, "INVALID_ARGUMENT", "invalidTitle", "The request metadata specifies an invalid or empty video title.")
        val s = YtSession(rnd(40), t.who, c.json, c.header("X-Upload-Content-Length")?.toLongOrNull() ?: -1)
        ytSessions[s.id] = s
        return MockResponse().setHeader("Location",
            "https://www.googleapis.com/upload/youtube/v3/videos?uploadType=resumable&upload_id=${s.id}")
    }

    private fun youtubeBytes(c: Call, id: String): MockResponse {
        val s = ytSessions[id] ?: return googleError(404, "NOT_FOUND", "notFound", "The upload session was not found.")
        s.video?.let { return ok(it) }
        // The whole file must come in one request here: Content-Range chunks and the 308 resume
        // replies of YouTube's resumable protocol are not taken, and a body whose size differs
        // from X-Upload-Content-Length is refused.
        if (c.method != "PUT" && c.method != "POST" || s.length >= 0 && c.body.size.toLong() != s.length)
            return googleError(400, "INVALID_ARGUMENT", "badContent",
                "The upload has ${c.body.size} bytes, X-Upload-Content-Length said ${s.length}")
        val snippet = JSONObject(s.meta.getJSONObject("snippet").toString())
            .put("channelTitle", s.email.substringBefore('@'))
        val status = JSONObject((s.meta.optJSONObject("status") ?: JSONObject()).toString()).put("uploadStatus", "uploaded")
        if (!status.has("privacyStatus")) status.put("privacyStatus", "public")
        val video = obj("kind" to "youtube#video", "id" to rnd(11), "snippet" to snippet, "status" to status)
        s.video = video
        return ok(video)
    }

    private fun googleError(code: Int, status: String, reason: String, message: String, detail: String = message) =
        json(code, obj("error" to obj("code" to code, "message" to message,
            "errors" to listOf(obj("reason" to reason, "message" to detail, "domain" to "global")), "status" to status)))

    // ---- Pexels ----

    private fun pexelsSearch(c: Call): MockResponse {
        if (c.method != "GET" || c.path != "/videos/search") return notFound()
        if (pexelsKeys.none { it == c.header("Authorization") }) return json(401, obj("error" to "Unauthorized: missing or invalid API key"))
        val q = c.param("query").orEmpty().trim().lowercase()
        if (q.isEmpty()) return json(400, obj("error" to "query is required"))
        val perPage = (c.param("per_page")?.toIntOrNull() ?: 15).coerceIn(1, 80)
        val page = (c.param("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val hits = clips.filter { clip ->
            val w = clip.getInt("width")
            val h = clip.getInt("height")
            val shape = when (c.param("orientation")) {
                "portrait" -> h > w
                "landscape" -> w > h
                "square" -> w == h
                else -> true
            }
            shape && strings(clip.getJSONArray("tags")).any { val tag = it.lowercase(); q in tag || tag in q }
        }
        // The reply has no next_page or prev_page links, which Pexels adds to search results for
        // paging.
        return ok(obj("page" to page, "per_page" to perPage, "total_results" to hits.size,
            "url" to "https://www.pexels.com/search/videos/${URLEncoder.encode(q, "UTF-8")}/",
            "videos" to hits.drop((page - 1) * perPage).take(perPage).map { clip ->
                obj("id" to clip.getLong("id"), "width" to clip.getInt("width"), "height" to clip.getInt("height"),
                    "duration" to clip.getInt("duration"), "url" to "https://www.pexels.com/video/${clip.getLong("id")}/",
                    "user" to obj("name" to clip.optString("user")), "video_files" to pexelsFiles(clip))
            }))
    }

    /** Four renditions of a clip: 4/3, 2/3, 1 and 1/2 of its size (e.g. 2560, 1280, 1920 and 960 high). */
    private fun pexelsFiles(clip: JSONObject): List<JSONObject> {
        val id = clip.getLong("id")
        return listOf(4 to 3, 2 to 3, 1 to 1, 1 to 2).mapIndexed { i, (num, den) ->
            val w = clip.getInt("width") * num / den
            val h = clip.getInt("height") * num / den
            val quality = if (maxOf(w, h) >= 2560) "uhd" else if (maxOf(w, h) >= 1280) "hd" else "sd"
            obj("id" to id * 10 + i, "quality" to quality, "file_type" to "video/mp4", "width" to w, "height" to h,
                "fps" to 25, "link" to "https://videos.pexels.com/video-files/$id/$id-${quality}_${w}_${h}_25fps.mp4")
        }
    }

    private fun pexelsFile(c: Call): MockResponse {
        val clip = clips.firstOrNull { it.getLong("id").toString() == c.path.split('/').getOrNull(2) }
        val known = clip != null && pexelsFiles(clip).any { it.getString("link").endsWith(c.path) }
        return if (c.method == "GET" && known) bytes(clipBytes("pexels${c.path}"), "video/mp4") else notFound()
    }

    // ---- Update feed ----

    private fun updateFeed(c: Call): MockResponse {
        val name = update.getString("versionName")
        return when ("${c.method} ${c.path}") {
            "GET /update.json" -> ok(JSONObject(update.toString()).put("url", "https://ixmeto.app/download/ixmeto-$name.apk"))
            "GET /download/ixmeto-$name.apk" -> bytes(clipBytes("apk-$name"), "application/vnd.android.package-archive")
            else -> notFound()
        }
    }

    // ---- OAuth codes and tokens ----

    private fun issue(prefix: String, tok: Tok): String = (prefix + rnd(48)).also { tokens[it] = tok }

    /** Checks a code against its client, redirect and PKCE S256 challenge, and marks it used. */
    private fun redeem(c: Call, kind: String, clientParam: String): Grant {
        val log = if (kind == "tiktok") logId() else null
        val g = codes[c.param("code").orEmpty()]?.takeIf { it.kind == kind }
            ?: throw Fail(oauthError("invalid_grant", "Authorization code is invalid or not found.", log))
        val problem = when {
            g.used -> "Authorization code has already been used."
            g.client != c.param(clientParam) -> "The code was issued to another client."
            g.redirect != c.param("redirect_uri") -> "redirect_uri does not match the one of the authorization request."
            s256(c.param("code_verifier").orEmpty()) != g.challenge -> "code_verifier does not match the code_challenge."
            else -> null
        }
        if (problem != null) throw Fail(oauthError("invalid_grant", problem, log))
        g.used = true
        return g
    }

    private fun oauthError(error: String, description: String, logId: String? = null) =
        json(400, obj("error" to error, "error_description" to description, "log_id" to logId))

    private fun s256(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun pick(users: List<JSONObject>, hint: String?, key: String) =
        users.firstOrNull { hint != null && it.get(key).toString() == hint } ?: users.first()

    // ---- Small helpers ----

    private fun newId() = (nextId++).toString()

    private fun rnd(n: Int): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return String(CharArray(n) { chars[random.nextInt(chars.length)] })
    }

    private fun logId() = "${System.currentTimeMillis()}${rnd(16)}"

    private fun sep(url: String) = if ('?' in url) "&" else "?"

    private fun query(vararg pairs: Pair<String, String?>) = pairs.filter { it.second != null }
        .joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8").replace("+", "%20") }

    /** The top-level names in a Graph-style fields list, plus id: "a,b.c(1),d{e,f}" gives a, b, d, id. */
    private fun fieldNames(fields: String?): Set<String>? {
        if (fields.isNullOrBlank()) return null
        var f: String = fields
        var before: String
        do {
            before = f
            f = f.replace(Regex("\\{[^{}]*\\}|\\([^()]*\\)"), "")
        } while (f != before)
        return f.split(',').map { it.substringBefore('.').trim() }.toSet() + "id"
    }

    private fun JSONObject.only(names: Set<String>?): JSONObject {
        if (names == null) return this
        val o = JSONObject()
        for (n in names) if (has(n)) o.put(n, get(n))
        return o
    }

    private fun objects(arr: JSONArray?): List<JSONObject> =
        if (arr == null) emptyList() else (0 until arr.length()).map { arr.getJSONObject(it) }

    private fun strings(arr: JSONArray): List<String> = (0 until arr.length()).map { arr.getString(it) }

    private fun obj(vararg pairs: Pair<String, Any?>): JSONObject {
        val o = JSONObject()
        for ((k, v) in pairs) o.put(k, if (v is List<*>) JSONArray(v) else v)
        return o
    }

    /** Deterministic bytes for a seeded or generated file: an mp4 ftyp box, then about 6 KB from the seed. */
    private fun clipBytes(seed: String): ByteArray {
        val head = byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray()
        return head + ByteArray(6 * 1024).also { Random(seed.hashCode().toLong()).nextBytes(it) }
    }

    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=UTF-8").setBody(body.toString())

    private fun ok(body: JSONObject) = json(200, body)
    private fun text(code: Int, body: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "text/plain; charset=UTF-8").setBody(body)
    private fun redirectTo(location: String) = MockResponse().setResponseCode(302).setHeader("Location", location)
    private fun bytes(b: ByteArray, type: String) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(b))
    private fun notFound() = text(404, "Not Found")
}
