/*
 * Covers publishing from picking a video through to History and notifications, and tests the
 * publishers and helpers on their own. Screen tests use the rule's MainActivity. The other tests
 * call the publishers directly in runBlocking with the application context. The companion holds
 * the shared helpers: clip writes a seeded 200,000-byte file, uri exposes it through the app's
 * FileProvider, redirect and connectMeta sign in by reading a redirect without following it, and
 * await polls while draining the main looper and Compose. Tests that point ixmeto.api at a
 * MockWebServer call ApiStandIn.start() again in finally.
 */
package com.ixmeto.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.*
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ixmeto.app.auth.*
import com.ixmeto.app.data.*
import com.ixmeto.app.net.*
import com.ixmeto.app.publish.*
import com.ixmeto.app.ui.MainActivity
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.api.ApiStandIn

@RunWith(AppTestRunner::class)
class PublishTest {
    /**
     * Runs before the rule property is created, because it is declared first.
     */
    init { ApiStandIn.start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Jobs 2–5: a picked video goes through the screen and one worker per network to three networks,
    // and each lands in the progress card, History (with its link) and a notification.
    @Test fun publishesPickedVideoToThreeNetworks() {
        // The workers need a validated network. online sets one before anything is enqueued.
        online()
        runBlocking { connectMeta() }
        AccountChoices.addYouTube(ctx, "ana.ixmeto@gmail.com")
        rule.onNodeWithText("Elegir video").performClick()
        val act = shadowOf(rule.activity)
        // Answers the video picker with the clip's FileProvider Uri.
        act.receiveResult(act.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(clip().uri()))
        // The file row shows the name followed by " · " once the video has been taken in.
        rule.await { rule.shows("playa.mp4 · ") == 1 }
        rule.onNodeWithText("Título").performTextInput("Atardecer")
        rule.onNodeWithText("Descripción / caption").performTextInput("Playa en calma")
        // Each click ticks one row, so the button reads 3 redes.
        for (n in listOf("YouTube Shorts", "Instagram Reels", "Facebook Reels")) rule.onNodeWithText(n).performScrollTo().performClick()
        rule.onNodeWithText("Publicar en 3 redes a la vez").performScrollTo().performClick()
        // Each network adds an open-publication link when it succeeds, so three links mean every
        // worker reported back.
        rule.await { rule.shows("✅ Abrir publicación") == 3 }
        for (p in listOf("YOUTUBE", "INSTAGRAM", "FACEBOOK"))
            // Each network's worker carries the tag platform_ plus its name, and there is exactly
            // one per network.
            assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(ctx).getWorkInfosByTag("platform_$p").get().single().state)
        val links = History.all(ctx).onEach { assertEquals("Atardecer", it.title) }.associate { it.platform to it.link }
        assertTrue(links["YOUTUBE"]!!.startsWith("https://youtube.com/shorts/"))
        assertTrue(links["INSTAGRAM"]!!.startsWith("https://www.instagram.com/reel/C"))
        val fbId = links["FACEBOOK"]!!.removePrefix("https://www.facebook.com/reel/")
        // Reads the Facebook reel back with the page token, to check that the caption reached its
        // description.
        val fb = fetch("${MetaAuth.GRAPH}/$fbId?fields=description&access_token=${AccountStore.get(ctx).fbPageToken}")
        assertTrue(fb, fb.contains("Playa en calma"))
        // Collects every posted notification's text, so each network's success line can be found
        // among them.
        val notes = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        for (l in listOf("YouTube Shorts", "Instagram Reels", "Facebook Reels")) assertTrue(notes.toString(), "✅ $l: publicado" in notes)
    }

    // Job 3: a video shared into the app is imported (other types are ignored); the button needs a
    // video and a ticked connected network, and unconnected rows can't be ticked.
    @Test fun sharedVideoIsImportedAndButtonNeedsVideoAndNetwork() {
        runBlocking { connectMeta() }
        rule.onNodeWithText("Instagram Reels").performScrollTo().performClick()
        // A ticked network without a video leaves the button disabled.
        rule.onNodeWithText("Publicar en 1 red a la vez").assertIsNotEnabled()
        // A shared image is ignored, so incomingVideo stays null.
        assertNull(share("image/jpeg", clip("foto.jpg")))
        assertNotNull(share("video/mp4", clip()))
        // Waits until the file row appears and incomingVideo has gone back to null.
        rule.await { rule.shows("playa.mp4 · ") == 1 && rule.activity.incomingVideo.value == null }
        rule.onNodeWithText("Publicar en 1 red a la vez").assertIsEnabled()
        rule.onNodeWithText("Instagram Reels").performClick()
        rule.onNodeWithText("TikTok").performScrollTo().performClick()
        // Instagram is unticked and TikTok isn't connected, so nothing is ticked and the count is
        // 0.
        rule.onNodeWithText("Publicar en 0 redes a la vez").assertIsNotEnabled()
    }

    // TikTok: a direct post goes out; when TikTok refuses it as unaudited_client, it is sent again to the inbox.
    @Test fun tiktokRetriesThroughInboxWhenUnaudited() = runBlocking {
        // Signs in, so a TikTok token and profile exist.
        TikTokAuth.handleCallback(ctx, redirect(TikTokAuth.authorizeUrl(ctx).toString()))
        val post = Post(clip(), "", "Playa", null)
        assertEquals("Publicado en TikTok — cuenta «Ana Ixmeto»", TikTokPublisher.publish(ctx, post) {})
        // With this privacy, TikTok refuses the direct post as unaudited_client, and the publisher
        // sends to the inbox instead.
        AccountStore.get(ctx).tiktokPrivacy = "PUBLIC_TO_EVERYONE"
        var last = 0f
        val r = TikTokPublisher.publish(ctx, post) { last = it }
        assertTrue(r, r.startsWith("Enviado a TikTok: "))
        assertTrue(r, r.endsWith("— cuenta «Ana Ixmeto» (TikTok no permite publicar directo hasta que apruebe la app)"))
        // The progress callback ends at 1f on the inbox path too.
        assertEquals(1f, last)
    }

    // Instagram: no account fails before any call; a container that ends in ERROR fails with its status.
    @Test fun instagramContainerInErrorFails() = runBlocking {
        val post = Post(clip(), "", "Playa", null)
        // Without an Instagram account, the publisher fails with this message before making any
        // call.
        assertEquals("Elige una cuenta de Instagram en Cuentas", runCatching { InstagramPublisher.publish(ctx, post) {} }.exceptionOrNull()?.message)
        connectMeta()
        val server = MockWebServer()
        // The three answers, in order: the container with id 901, the upload, and a status that
        // ends in ERROR.
        for (b in listOf("""{"id":"901"}""", """{"success":true}""", """{"status_code":"ERROR","status":"ERROR: 2207026"}"""))
            server.enqueue(MockResponse().setBody(b))
        // The base URL is set without its trailing slash.
        System.setProperty("ixmeto.api", server.url("/").toString().trimEnd('/'))
        try {
            val e = runCatching { InstagramPublisher.publish(ctx, post) {} }.exceptionOrNull()
            assertEquals("Instagram no pudo procesar el video: ERROR: 2207026", e?.message)
            // Skips the first request so the check falls on the second, the upload for container
            // 901.
            server.takeRequest()
            assertEquals("/ig-api-upload/v21.0/901", server.takeRequest().path)
        } finally {
            ApiStandIn.start()
            server.shutdown()
        }
    }

    // VK: an access-denied answer becomes the hint about the community's rights.
    @Test fun vkAccessDeniedGivesHint() = runBlocking {
        VkAuth.start(rule.activity)
        // The started activity's data is the authorize URL. Its redirect carries the callback.
        VkAuth.handleCallback(ctx, redirect(shadowOf(rule.activity).nextStartedActivity.dataString!!))
        // A negative group id. The hint names the community by its absolute value, 999.
        AccountStore.get(ctx).vkGroupId = "-999"
        val e = runCatching { VkPublisher.publish(ctx, Post(clip(), "Playa", "", null)) {} }.exceptionOrNull()
        assertTrue(e.toString(), e!!.message!!.startsWith("VK no deja subir videos a la comunidad 999 con esta cuenta."))
    }

    // readableError: Google reason, TikTok code, VK error_msg, Graph message, OAuth pair, and plain HTTP fallbacks.
    @Test fun readableErrorForms() {
        // Each pair is the expected text and a body with status 400. An error object with nothing
        // readable gives a bare HTTP 400. A body without an error object is appended after HTTP
        // 400.
        for ((want, json) in listOf(
            "reason: M" to """{"error":{"code":"C1","message":"M","errors":[{"reason":"reason"}]}}""",
            "bad_token: M" to """{"error":{"code":"bad_token","message":"M"}}""",
            "M" to """{"error":{"code":"ok","error_msg":"M"}}""",
            "M" to """{"error":{"message":"M","code":100}}""",
            "invalid_grant: M" to """{"error":"invalid_grant","error_description":"M"}""",
            "HTTP 400" to """{"error":{}}""",
            """HTTP 400: {"x":1}""" to """{"x":1}""",
            "HTTP 400: Bad Gateway" to "Bad Gateway",
        )) assertEquals(want, readableError(400, json))
    }

    // FileProgressBody sends exactly its range and counts progress within it; by default the rest of the file.
    @Test fun fileProgressBodySendsItsRange() {
        val f = clip()
        val seen = mutableListOf<Long>()
        // Sends 70,000 bytes starting at offset 100,000.
        val body = FileProgressBody(f, null, 100_000, 70_000) { seen += it }
        val sink = Buffer().also { body.writeTo(it) }
        assertEquals(70_000L, body.contentLength())
        assertArrayEquals(f.readBytes().copyOfRange(100_000, 170_000), sink.readByteArray())
        // Progress comes per chunk: one full 65,536-byte buffer, then the 70,000 total.
        assertEquals(listOf(65_536L, 70_000L), seen)
        // Without a length, the body sends the rest of the file: 200,000 − 150,000 = 50,000.
        assertEquals(50_000L, FileProgressBody(f, null, 150_000) {}.contentLength())
    }

    // VideoCache: imports keep the original name after "<unique>_"; cleanup drops only old copies.
    @Test fun cacheCleanupDropsOnlyOldVideos() = runBlocking {
        val fresh = VideoCache.import(ctx, clip().uri())
        val old = VideoCache.import(ctx, clip("viejo.mp4").uri())
        // The old copy is back-dated eight days, while the fresh copy keeps its current time.
        old.setLastModified(System.currentTimeMillis() - 8 * 86_400_000L)
        VideoCache.cleanup(ctx)
        // The import prefixes the name, so the text after the first _ is the original name.
        assertEquals("playa.mp4", fresh.name.substringAfter('_'))
        assertTrue(fresh.exists())
        assertFalse(old.exists())
    }

    /**
     * Delivers ACTION_SEND to the running activity through onNewIntent. Returns what the activity
     * exposed as incomingVideo, which is null when it ignored the intent.
     */
    private fun share(type: String, f: File): Uri? {
        val send = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, f.uri())
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, send)
        return rule.activity.incomingVideo.value
    }

    companion object {
        val ctx: Context get() = ApplicationProvider.getApplicationContext()
        /**
         * Returns 3xx responses as they are, so their Location header can be read.
         */
        private val noRedirects = Http.client.newBuilder().followRedirects(false).build()

        /** Where a sign-in stand-in redirects the app (a fragment read as a query). */
        fun redirect(url: String): Uri = Uri.parse(noRedirects.newCall(Request.Builder().url(url).build()).execute()
            .use { it.header("Location")!! }.replaceFirst('#', '?'))

        /**
         * Returns the body as text, whatever the status code.
         */
        fun fetch(url: String) = Http.client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }

        /** The Facebook login stand-in's user token handed to MetaAuth.loadPages, as the Cuentas tab does. */
        suspend fun connectMeta() = MetaAuth.loadPages(ctx, redirect("https://www.facebook.com/v21.0/dialog/oauth" +
            "?client_id=t&redirect_uri=fbconnect://success&response_type=token").getQueryParameter("access_token")!!)

        /** A validated network, which WorkManager's CONNECTED constraint needs from API 26 on. */
        fun online() {
            val cm = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
            val caps = ShadowNetworkCapabilities.newInstance()
            for (c in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)) shadowOf(caps).addCapability(c)
            val net = ctx.getSystemService(ConnectivityManager::class.java).activeNetwork!!
            cm.setNetworkCapabilities(net, caps)
            // Callbacks registered before this call are told of the new capabilities, so they see
            // the validated network too.
            cm.networkCallbacks.forEach { it.onCapabilitiesChanged(net, caps) }
        }

        /**
         * Random(1) seeds the bytes, so each call rewrites the file with the same 200,000 bytes.
         */
        fun clip(name: String = "playa.mp4") = File(ctx.cacheDir, name).apply { writeBytes(Random(1).nextBytes(200_000)) }
        /**
         * Works only for files under the paths that the FileProvider authority
         * "com.ixmeto.app.files" exposes.
         */
        fun File.uri(): Uri = FileProvider.getUriForFile(ctx, "com.ixmeto.app.files", this)
        /**
         * Counts the nodes whose text contains text, and is 0 when there are none.
         */
        fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

        /**
         * Checks first. Between tries it sleeps 20 ms, drains the main looper and waits for
         * Compose to go idle. It fails once 20 s have passed.
         */
        fun ComposeTestRule.await(cond: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            while (!cond()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
                waitForIdle()
            }
        }
    }
}
