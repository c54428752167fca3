/*
 * Drives the account screens and the account rules under Robolectric. AccountsTest launches
 * MainActivity with a Compose rule and clicks through the Cuentas and Publicar tabs.
 * AccountRulesTest calls AccountChoices, MetaAuth and TikTokAuth directly on the application
 * context. Both read their results back through AccountStore.get, whose instance AppTestRunner
 * drops before each test. The top-level helpers do three jobs: redirectOf reads one redirect
 * without following it, until polls a condition while draining the main looper, and tiktokProfiles
 * builds the stored profile JSON. A test that points ixmeto.api at its own server calls
 * ApiStandIn.start() again before it ends.
 */
package com.ixmeto.app

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.ixmeto.app.auth.MetaAuth
import com.ixmeto.app.auth.TikTokAuth
import com.ixmeto.app.data.AccountChoices
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.net.ApiException
import com.ixmeto.app.net.Http
import com.ixmeto.app.publish.Platform
import com.ixmeto.app.ui.MainActivity
import com.ixmeto.app.ui.TikTokLoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.api.ApiStandIn

/** Where an authorize URL of the stand-in sends the browser back to. */
private fun redirectOf(url: String) = Http.client.newBuilder().followRedirects(false).build()
    .newCall(Request.Builder().url(url).build()).execute().use { it.header("Location")!! }

/**
 * Checks ok first, then idles the main looper and sleeps 20 ms, up to 500 times, so it gives up
 * after at least 10 s of sleeping. Idling runs work posted to the main thread, such as coroutine
 * resumptions, which the condition may wait on.
 */
private fun until(what: String, ok: () -> Boolean) {
    repeat(500) { if (ok()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    throw AssertionError("timed out: $what")
}

/**
 * Each pair becomes one profile with its id and label. The access and refresh values are derived
 * from the id: "uno" gives act-uno and rft-uno. Tests compare these with the store's active fields
 * after a selection. expires is fixed at 1.
 */
private fun tiktokProfiles(vararg p: Pair<String, String>) = JSONArray(p.map { (id, label) ->
    JSONObject().put("id", id).put("label", label).put("access", "act-$id").put("refresh", "rft-$id").put("expires", 1L)
}).toString()

/** The Cuentas tab connects each network; the switcher on Publicar changes the active account. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AccountsTest {
    // Kotlin runs init blocks and property initialisers in declaration order, so this call comes
    // before the rule property is created.
    init { ApiStandIn.start() }

    // Effects on the main thread, as on a device (the rule's default resumes them on any thread).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    // A getter, so each access calls AccountStore.get against the activity the rule launched. It
    // can't be read before that activity exists.
    private val store get() = AccountStore.get(rule.activity)

    // Takes the first matching node, so a label that matches several nodes doesn't fail the
    // lookup. waitForIdle lets the new tab compose before the next query.
    private fun tab(name: String) { rule.onAllNodesWithText(name)[0].performClick(); rule.waitForIdle() }
    // card is the index among the Conectar buttons in screen order. These tests use 0 for YouTube,
    // 1 for Facebook and 3 for TikTok, so reordering the cards changes which network each test
    // connects.
    private fun connect(card: Int) = rule.onAllNodesWithText("Conectar")[card].performScrollTo().performClick()

    // Job: YouTube connect takes the account picked in the system picker, adds it and makes it active.
    @Test fun youTubeConnectAddsPickedAccount() {
        tab("Cuentas")
        connect(0)
        // The Conectar click starts the account picker for a result. Robolectric doesn't run it,
        // so the test answers it with RESULT_OK and the account name extra.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "lugo.rima@gmail.com"))
        // The account is stored after the result is handled, not at once, so the test polls.
        until("YouTube account") { store.ytAccount != null }
        assertEquals("lugo.rima@gmail.com", AccountChoices.activeId(rule.activity, Platform.YOUTUBE))
        // performScrollTo fails when no node holds the name, so this line checks that the card
        // lists the account.
        rule.onNodeWithText("lugo.rima@gmail.com", substring = true).performScrollTo()
    }

    // Job: Facebook connect loads the pages; a page and an Instagram account are then picked on the screen.
    @Test fun facebookConnectLoadsPagesAndSelects() {
        tab("Cuentas")
        connect(1)
        // fbPageId becoming non-null marks that page loading has finished and saved its pages.
        until("pages") { store.fbPageId != null }
        assertEquals(3, MetaAuth.savedPages(rule.activity).size)
        // useUnmergedTree reaches the page name inside a merged row. This click picks the page for
        // Facebook, and the next click picks its Instagram account.
        rule.onNodeWithText("Lugo Rima", substring = true, useUnmergedTree = true).performScrollTo().performClick()
        rule.onNodeWithText("@lugo.rima", substring = true).performScrollTo().performClick()
        val page = MetaAuth.savedPages(rule.activity).first { it.name == "Lugo Rima" }
        // Facebook and Instagram share the chosen page's token, but their ids differ: page.id for
        // Facebook and page.igId for Instagram.
        assertEquals(listOf(page.id, page.token, page.igId, page.token),
            listOf(store.fbPageId, store.fbPageToken, store.igUserId, store.igToken))
    }

    // Rule: when Facebook signs in but the page exchange is refused, the screen shows the error and keeps running.
    @Test fun facebookExchangeFailureIsShown() {
        // The OAuth dialog gets a 302 whose fragment carries a token. Every other request gets a
        // 400 with a Graph-style error, so the sign-in succeeds and the page exchange after it
        // fails.
        val graph = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = if (request.path!!.contains("/dialog/oauth"))
                    MockResponse().setResponseCode(302).setHeader("Location", "fbconnect://success#access_token=EAAIcaducado")
                else MockResponse().setResponseCode(400).setBody("""{"error":{"message":"Session has expired","code":190}}""")
            }
        }
        // Points ixmeto.api at this server for the app's requests.
        System.setProperty("ixmeto.api", graph.url("/").toString())
        try {
            tab("Cuentas")
            connect(1)
            // The user sees the error as a toast: the network name, then the message taken from
            // the error body.
            until("error shown") { ShadowToast.getTextOfLatestToast() == "Facebook: Session has expired" }
        } finally {
            // finally runs even when the wait times out, so the next test doesn't start against a
            // server that has been shut down.
            graph.shutdown(); ApiStandIn.start()
        }
        // After the refused exchange, no page is stored.
        assertNull(store.fbPageId)
    }

    // Job: TikTok login; the WebView's intercepted callback saves the profile and the switcher offers it.
    @Test fun tikTokCallbackSavesProfileForSwitcher() {
        // An earlier profile is stored first, so the switcher must list it next to the newly
        // signed-in one.
        store.tiktokProfilesJson = tiktokProfiles("viejo" to "Cuenta vieja")
        tab("Cuentas")
        connect(3)
        // Robolectric doesn't launch the activity that the Conectar click started. The test builds
        // TikTokLoginActivity itself from that intent.
        val login = Robolectric.buildActivity(TikTokLoginActivity::class.java,
            shadowOf(rule.activity).nextStartedActivity).setup().get()
        // The WebView sits two view groups below the content view, so this cast chain depends on
        // the login layout.
        val web = (login.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        // Requesting the WebView's last URL without following redirects returns the callback that
        // the sign-in would send the browser to.
        val callback = redirectOf(shadowOf(web).lastLoadedUrl)
        assertTrue(callback, callback.startsWith("http://localhost:8723/callback/?"))
        // Handing that URL to onPageStarted imitates the WebView reaching the callback, which the
        // client intercepts.
        shadowOf(web).webViewClient.onPageStarted(web, callback, null)
        until("login finished") { login.isFinishing }
        assertEquals("Ana Ixmeto", TikTokAuth.activeName(login))
        tab("Publicar")
        // ⇅ opens the account switcher, where the active profile is marked with ✓.
        rule.onNodeWithText("⇅").performScrollTo().performClick()
        rule.onNodeWithText("✓ Ana Ixmeto").assertExists()
        rule.onNodeWithText("Cuenta vieja", substring = true).assertExists()
    }

    // Job: the switcher on Publicar selects another account and the publish screen shows it.
    @Test fun switcherSelectsAnotherAccount() {
        store.tiktokProfilesJson = tiktokProfiles("ana" to "Ana", "lugo" to "Lugo")
        // Makes the first profile active before the publish screen reads it.
        AccountChoices.select(rule.activity, Platform.TIKTOK, "ana")
        rule.onNodeWithText("Ana").performScrollTo()
        rule.onNodeWithText("⇅").performClick()
        // The substring match finds the switcher row. The exact match after it finds the publish
        // screen's account line.
        rule.onNodeWithText("Lugo", substring = true).performClick()
        rule.onNodeWithText("Lugo").performScrollTo()
        rule.onNodeWithText("Ana").assertDoesNotExist()
        // Selecting copies the chosen profile's id, access and refresh values into the store's
        // active TikTok fields.
        assertEquals(listOf("lugo", "act-lugo", "rft-lugo"), listOf(store.tiktokOpenId, store.tiktokAccess, store.tiktokRefresh))
    }
}

/** The rules the account jobs rest on. */
@RunWith(AppTestRunner::class)
class AccountRulesTest {
    init { ApiStandIn.start() }

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter over the application context, so each access goes through AccountStore.get.
     */
    private val store get() = AccountStore.get(ctx)

    // Rule: a TikTok callback whose state isn't the pending TikTok one (also a VK-prefixed one) is refused.
    @Test fun foreignStateIsRefused() {
        // back is the callback the authorize URL leads to. It carries the state that authorizeUrl
        // left pending.
        val back = Uri.parse(redirectOf(TikTokAuth.authorizeUrl(ctx).toString()))
        // Putting x in front of the state value makes it differ from the pending one.
        val forged = Uri.parse(back.toString().replace("state=", "state=x"))
        assertThrows(ApiException::class.java) { runBlocking { TikTokAuth.handleCallback(ctx, forged) } }
        // The genuine callback must also be refused once the pending state carries a vk: prefix.
        store.pendingState = "vk:" + back.getQueryParameter("state")
        assertThrows(ApiException::class.java) { runBlocking { TikTokAuth.handleCallback(ctx, back) } }
        assertNull(store.tiktokAccess)
    }

    // Rule: MetaAuth.removePage moves Facebook and Instagram to what remains, and clears them when nothing does.
    @Test fun removePageReselects() {
        // Page C has no Instagram account, so once A and B are gone Instagram has nowhere left to
        // move.
        val pages = listOf(MetaAuth.Page("A", "A", "tA", "igA", "a"), MetaAuth.Page("B", "B", "tB", "igB", "b"),
            MetaAuth.Page("C", "C", "tC", null, null))
        store.metaPagesJson = JSONArray(pages.map { it.toJson() }).toString()
        MetaAuth.selectFacebook(ctx, pages[1]); MetaAuth.selectInstagram(ctx, pages[1])
        // Removing the selected page B moves both networks to A, and Instagram takes A's page
        // token.
        MetaAuth.removePage(ctx, "B")
        assertEquals(listOf("A", "igA", "tA"), listOf(store.fbPageId, store.igUserId, store.igToken))
        MetaAuth.removePage(ctx, "A")
        // Only C is left: Facebook moves to it, and Instagram is cleared because C has no igId.
        assertEquals(listOf("C", null), listOf(store.fbPageId, store.igUserId))
        MetaAuth.removePage(ctx, "C")
        assertFalse(store.isConnected(Platform.FACEBOOK))
    }

    // Rule: AccountChoices.remove of the active account selects a remaining one; removing the last disconnects.
    @Test fun removeAccountReselects() {
        // Each added YouTube account becomes the active one, so the second is active when it is
        // removed.
        AccountChoices.addYouTube(ctx, "a@x.com"); AccountChoices.addYouTube(ctx, "b@x.com")
        AccountChoices.remove(ctx, Platform.YOUTUBE, "b@x.com")
        assertEquals("a@x.com", store.ytAccount)
        AccountChoices.remove(ctx, Platform.YOUTUBE, "a@x.com")
        assertFalse(store.isConnected(Platform.YOUTUBE))
        store.tiktokProfilesJson = tiktokProfiles("uno" to "Uno", "dos" to "Dos")
        AccountChoices.select(ctx, Platform.TIKTOK, "dos")
        // "dos" is active when it is removed, so the remaining "uno" becomes active along with its
        // access value.
        AccountChoices.remove(ctx, Platform.TIKTOK, "dos")
        assertEquals(listOf("uno", "act-uno"), listOf(store.tiktokOpenId, store.tiktokAccess))
        AccountChoices.remove(ctx, Platform.TIKTOK, "uno")
        assertFalse(store.isConnected(Platform.TIKTOK))
        assertTrue(AccountChoices.list(ctx, Platform.TIKTOK).isEmpty())
    }

    // Rules: a token about to expire is refreshed (a fresh one is kept), and the upsert keeps the edited label.
    @Test fun expiringTokenIsRefreshedKeepingLabel() = runBlocking {
        // A full sign-in through the authorize redirect leaves a token and exactly one profile,
        // which single() relies on.
        TikTokAuth.handleCallback(ctx, Uri.parse(redirectOf(TikTokAuth.authorizeUrl(ctx).toString())))
        val old = store.tiktokAccess!!
        // A token that is not close to expiry comes back unchanged.
        assertEquals(old, TikTokAuth.validToken(ctx))
        val edited = AccountChoices.profiles(store.tiktokProfilesJson).single().put("label", "Mi canal")
        store.tiktokProfilesJson = AccountChoices.upsert(store.tiktokProfilesJson, edited)
        // An expiry 60 s from now counts as about to expire. The refreshed expiry must lie more
        // than an hour ahead.
        store.tiktokExpiresAt = System.currentTimeMillis() + 60_000
        val fresh = TikTokAuth.validToken(ctx)
        assertNotEquals(old, fresh)
        assertTrue(store.tiktokExpiresAt > System.currentTimeMillis() + 3_600_000)
        // The refreshed access is written into the profile, and the edited label survives that
        // write.
        val saved = AccountChoices.profiles(store.tiktokProfilesJson).single()
        assertEquals(listOf("Mi canal", fresh), listOf(saved.getString("label"), saved.getString("access")))
    }
}
