/*
 * Publishes one clip to Instagram, Facebook and TikTok through PublishWorker, then checks the
 * Estadísticas tab and StatsFetcher. publishAndOpenStats is the shared setup. It connects the Meta
 * account, waits for three History entries, fetches each published video a fixed number of times
 * to create views, and opens the tab. The strings ig and fb are the exact counter rows expected
 * after 2 and 3 fetches. failedRefreshKeepsEarlierFigures points the "ixmeto.api" property at a
 * server that returns errors, and restores it in finally.
 */
package com.ixmeto.app

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.ixmeto.app.PublishTest.Companion.await
import com.ixmeto.app.PublishTest.Companion.clip
import com.ixmeto.app.PublishTest.Companion.connectMeta
import com.ixmeto.app.PublishTest.Companion.ctx
import com.ixmeto.app.PublishTest.Companion.fetch
import com.ixmeto.app.PublishTest.Companion.online
import com.ixmeto.app.PublishTest.Companion.shows
import com.ixmeto.app.data.*
import com.ixmeto.app.publish.Platform
import com.ixmeto.app.publish.PublishWorker
import com.ixmeto.app.ui.MainActivity
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.api.ApiStandIn

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class StatsTest {
    init { ApiStandIn.start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val ig = "👁 2  ❤ 0  💬 0"
    private val fb = "👁 3  ❤ 0  💬 0"

    // Job 14: posts published to Instagram and Facebook show their counters; totals and filters count as the screen says.
    @Test fun tabShowsCountersTotalsAndFilters() {
        publishAndOpenStats()
        // The failed TikTok entry adds to no count, so the total of 2 is the Instagram and
        // Facebook posts only.
        rule.onNodeWithText("Total: 2 · Instagram: 1 · Facebook: 1 · YouTube: 0 · TikTok: 0").assertExists()
        rule.onNodeWithText("Instagram").performScrollTo().performClick()
        assertEquals(listOf(1, 0), listOf(rule.shows(ig), rule.shows(fb)))
        rule.onNodeWithText("Errores").performScrollTo().performClick()
        // The Errores filter hides both published posts and shows only the failed TikTok entry's
        // message.
        assertEquals(listOf(0, 0, 1), listOf(rule.shows(ig), rule.shows(fb), rule.shows("TikTok no está conectado")))
        rule.onNodeWithText("YouTube").performScrollTo().performClick()
        rule.onNodeWithText("Aún no hay publicaciones", substring = true).assertExists()
    }

    // StatsScreen merges: a refresh whose calls all fail leaves the earlier figures in place.
    @Test fun failedRefreshKeepsEarlierFigures() {
        publishAndOpenStats()
        val down = MockWebServer()
        // Two 500 responses are queued, and the await below waits until both have been requested
        // before the figures are checked.
        repeat(2) { down.enqueue(MockResponse().setResponseCode(500).setBody("""{"error":{"message":"down"}}""")) }
        System.setProperty("ixmeto.api", down.url("/").toString().trimEnd('/'))
        try {
            rule.onNodeWithContentDescription("Actualizar").performClick()
            rule.await { down.requestCount == 2 }
            // Extra idle passes give the screen time to apply the failed results, so the check
            // does not run before the merge.
            repeat(10) { Thread.sleep(20); rule.waitForIdle() }
            assertEquals(listOf(1, 1), listOf(rule.shows(ig), rule.shows(fb)))
        } finally {
            // ApiStandIn.start() is called again before the server stops, since every test in this
            // class starts from it.
            ApiStandIn.start()
            down.shutdown()
        }
    }

    // StatsFetcher: no account gives an empty map; a non-Facebook link or a failed call gives null.
    @Test fun fetcherGivesEmptyOrNullInsteadOfThrowing() = runBlocking {
        // No account is connected yet, so Instagram gives an empty map rather than null.
        assertEquals(emptyMap<String, Stats>(), StatsFetcher.instagram(ctx))
        connectMeta()
        assertNull(StatsFetcher.facebook(ctx, "https://www.instagram.com/reel/C1098765432100101/"))
        assertNull(StatsFetcher.facebook(ctx, "https://www.facebook.com/reel/404/"))
        // The seeded reel has 640 views; other tests that download it (the autopilot's own videos) add to them.
        val seeded = StatsFetcher.facebook(ctx, "https://www.facebook.com/reel/1098765432100101/")!!
        // Views are taken from the result because other tests may raise them. Only the 31 and the
        // 4 are fixed.
        assertEquals(Stats(seeded.views, 31, 4), seeded)
        assertTrue(seeded.views!! >= 640)
    }

    /** Instagram and Facebook published, TikTok failed (not connected); the posts are watched 2 and 3 times. */
    private fun publishAndOpenStats() {
        online()
        runBlocking { connectMeta() }
        PublishWorker.enqueue(ctx, clip(), "Atardecer", "Playa", listOf(Platform.INSTAGRAM, Platform.FACEBOOK, Platform.TIKTOK), null)
        rule.await { History.all(ctx).size == 3 }
        val links = History.all(ctx).associate { it.platform to it.link }
        // The Instagram link ends in "/reel/C<id>/". The text after "C" is read as a base-36
        // number to build the CDN URL; for example "/reel/C1a/" gives 1*36+10 = 46.
        val igId = links["INSTAGRAM"]!!.substringAfter("/reel/C").trimEnd('/').toLong(36)
        repeat(2) { fetch("https://scontent.cdninstagram.com/v/$igId.mp4") }
        repeat(3) { fetch("https://video.xx.fbcdn.net/v/${links["FACEBOOK"]!!.substringAfter("/reel/")}.mp4") }
        rule.onNodeWithText("Estadísticas").performClick()
        // Waits until each of the two counter rows is shown once, which gives the sum of 2.
        rule.await { rule.shows(ig) + rule.shows(fb) == 2 }
    }
}
