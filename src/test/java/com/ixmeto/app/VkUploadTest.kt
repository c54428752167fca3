/*
 * Covers VK sign-in, profile storage, token refresh and upload through VkAuth, VkPublisher and
 * VkUploadActivity. redirect() reads the authorize URL the app last opened and returns the
 * Location of its redirect. connect() uses that to sign in without the screen, and screen()
 * captures the intent VkUploadActivity.start builds and launches the activity with it.
 * removingActiveProfile writes the AccountStore fields directly instead of signing in. The video
 * file is rewritten each time the class is constructed.
 */
package com.ixmeto.app

import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixmeto.app.auth.VkAuth
import com.ixmeto.app.data.AccountChoices
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.data.History
import com.ixmeto.app.net.ApiException
import com.ixmeto.app.net.Http
import com.ixmeto.app.publish.Platform
import com.ixmeto.app.publish.Post
import com.ixmeto.app.publish.VkPublisher
import com.ixmeto.app.ui.VkUploadActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Request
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
import stubs.api.ApiStandIn

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class VkUploadTest {
    init { ApiStandIn.start() }

    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so AccountStore.get(app) is called on every access instead of being held in a
     * field.
     */
    private val store get() = AccountStore.get(app)
    private val video = File(app.cacheDir, "videos/1_clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(5000) { it.toByte() }) }

    /** Follows the authorize URL the app just opened and returns VK ID's redirect back to the app. */
    private fun redirect(): Uri {
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // With followRedirects(false) the 3xx response itself is returned, so its Location header
        // can be read as the callback.
        val resp = Http.client.newBuilder().followRedirects(false).build()
            .newCall(Request.Builder().url(open.data.toString()).build()).execute()
        return Uri.parse(resp.use { it.header("Location") })
    }

    private fun connect() = runBlocking {
        // VkAuth.start is given a plain Activity built by Robolectric. redirect() then reads the
        // URL it opened.
        VkAuth.start(Robolectric.setupActivity(android.app.Activity::class.java))
        VkAuth.handleCallback(app, redirect())
    }

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun screen() = run {
        var intent: Intent? = null
        // The wrapper records the intent instead of starting anything. buildActivity(...).setup()
        // then creates and resumes the activity with that intent.
        VkUploadActivity.start(object : ContextWrapper(app) {
            override fun startActivity(i: Intent) { intent = i }
        }, video, "Atardecer\n\nen la playa")
        Robolectric.buildActivity(VkUploadActivity::class.java, intent).setup()
    }

    // Job 6: connect through the redirect, choose a community, upload; the link shows and History holds it.
    @Test fun connectsUploadsAndShowsLink() {
        val screen = screen()
        rule.onNodeWithText("Conectar VK").performClick()
        // The callback arrives through newIntent as a VIEW intent, the way a browser would return
        // it.
        screen.newIntent(Intent(Intent.ACTION_VIEW, redirect()))
        waitFor("Ixmeto Clips")
        assertTrue(store.isConnected(Platform.VK))
        rule.onNodeWithText("Ana Ixmeto", substring = true).assertExists()
        rule.onNodeWithText("Ixmeto Clips", substring = true).performClick()
        rule.onNodeWithText("Subir a VK").performClick()
        waitFor("https://vk.com/video-228765432_")
        val item = History.all(app).single()
        // The title is the text before the blank line of "Atardecer\n\nen la playa", so History
        // holds "Atardecer".
        assertEquals(listOf("VK", "Atardecer", true), listOf(item.platform, item.title, item.ok))
        assertTrue(item.link, item.link.matches(Regex("https://vk.com/video-228765432_\\d+")))
        rule.onNodeWithText(item.link).assertExists()
    }

    // Rule: a callback whose state is not the stored one is refused and shown; a callback is taken only once.
    @Test fun callbackChecksState() {
        val screen = screen()
        rule.onNodeWithText("Conectar VK").performClick()
        val back = redirect()
        // Replacing "state=" with "state=x" prefixes the state value, so it no longer matches and
        // nothing is stored.
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back.toString().replace("state=", "state=x"))))
        waitFor("Error al conectar VK: Estado de inicio de sesión no válido")
        assertNull(store.vkAccess)
        // The untouched callback still succeeds after a refused one, so a mismatch does not use up
        // the stored state.
        screen.newIntent(Intent(Intent.ACTION_VIEW, back))
        waitFor("VK conectado")
        val token = store.vkAccess
        // Replaying the accepted callback fails the state check and leaves the token unchanged.
        screen.newIntent(Intent(Intent.ACTION_VIEW, back))
        waitFor("Error al conectar VK: Estado")
        assertEquals(token, store.vkAccess)
    }

    // Rule: removing the active profile switches to the next saved one, and removing the last disconnects VK.
    @Test fun removingActiveProfile() {
        // Two saved profiles with "1" active. Profile "1" has no refresh token, expiry or device,
        // while "2" has all of them.
        store.vkUserId = "1"; store.vkAccess = "a1"
        store.vkProfilesJson = JSONArray().put(JSONObject().put("id", "1").put("access", "a1"))
            .put(JSONObject().put("id", "2").put("access", "a2").put("refresh", "r2").put("expires", 7L).put("device", "d2")).toString()
        VkAuth.removeUser(app, "1")
        // Removing the active "1" copies every field of profile "2" into the active fields.
        assertEquals(listOf("2", "a2", "r2", 7L, "d2"),
            listOf(store.vkUserId, store.vkAccess, store.vkRefresh, store.vkExpiresAt, store.vkDeviceId))
        assertEquals(listOf("2"), AccountChoices.profiles(store.vkProfilesJson).map { it.getString("id") })
        VkAuth.removeUser(app, "2")
        // Removing the last profile leaves the active fields null and the list as "[]".
        assertEquals(listOf(null, null, "[]"), listOf(store.vkUserId, store.vkAccess, store.vkProfilesJson))
        assertFalse(store.isConnected(Platform.VK))
    }

    // Rule: validToken keeps a fresh token, refreshes one within two minutes of expiry, and reports a refused refresh.
    @Test fun validTokenRefreshes() = runBlocking {
        connect()
        val old = store.vkAccess
        val oldRefresh = store.vkRefresh
        assertEquals(old, VkAuth.validToken(app))
        // The expiry is set 100,000 ms ahead, which is inside the two-minute window of 120,000 ms,
        // so validToken refreshes.
        store.vkExpiresAt = System.currentTimeMillis() + 100_000
        val fresh = VkAuth.validToken(app)
        assertNotEquals(old, fresh)
        assertNotEquals(oldRefresh, store.vkRefresh)
        // The new expiry is more than 3,500,000 ms (about 58 minutes) ahead.
        assertTrue(store.vkExpiresAt > System.currentTimeMillis() + 3_500_000)
        val profile = AccountChoices.profiles(store.vkProfilesJson).single()
        assertEquals(listOf(fresh, "Ana Ixmeto"), listOf(profile.getString("access"), profile.getString("label")))
        // Restoring the refresh token that has already been exchanged and setting the expiry to 0
        // forces a refresh the server refuses. validToken then throws ApiException instead of
        // returning a token.
        store.vkRefresh = oldRefresh; store.vkExpiresAt = 0
        val e = assertThrows(ApiException::class.java) { runBlocking { VkAuth.validToken(app) } }
        assertTrue(e.message, e.message!!.contains("Refresh token is invalid"))
    }

    // Rule: VkPublisher trims the group id (" -123 " → 123), falls back to the default community, and explains access denied.
    @Test fun groupIdTrimmed() = runBlocking {
        connect()
        val post = Post(video, "", "cap", null)
        store.vkGroupId = " -228765432 "
        assertTrue(VkPublisher.publish(app, post) {}.startsWith("https://vk.com/video-228765432_"))
        // A blank group id falls back to the default community, whose id differs in the link.
        store.vkGroupId = " "
        assertTrue(VkPublisher.publish(app, post) {}.startsWith("https://vk.com/video-232475510_"))
        store.vkGroupId = "999"
        // "999" is a community the account cannot upload to, and the error message names it.
        val e = assertThrows(ApiException::class.java) { runBlocking { VkPublisher.publish(app, post) {} } }
        assertTrue(e.message, e.message!!.startsWith("VK no deja subir videos a la comunidad 999"))
    }
}
