/*
 * Signs a user in to TikTok with the OAuth authorization-code flow and PKCE, keeps the access
 * token fresh, and keeps the saved TikTok profiles in AccountStore, as VkAuth does for VK. start
 * opens TikTokLoginActivity, whose WebView loads authorizeUrl (which stores a verifier and state)
 * and intercepts the redirect to the local callback address; handleCallback checks the state,
 * exchanges the code, stores the tokens, loads the display name and makes the profile the active
 * one.
 */
package com.ixmeto.app.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ixmeto.app.data.AccountChoices
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.net.ApiException
import com.ixmeto.app.net.Http
import com.ixmeto.app.net.jsonOrThrow
import com.ixmeto.app.ui.TikTokLoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

object TikTokAuth {
    private const val CLIENT_KEY = "YOUR_TIKTOK_CLIENT_KEY"  // la client key de TikTok for Developers
    private const val CLIENT_SECRET = "YOUR_TIKTOK_CLIENT_SECRET"
    /** TikTokLoginActivity intercepts this address, so it is never actually fetched. */
    private const val REDIRECT_URI = "http://localhost:8723/callback/"
    private const val AUTHORIZE = "https://www.tiktok.com/v2/auth/authorize/"
    private const val TOKEN = "https://open.tiktokapis.com/v2/oauth/token/"
    private const val USER_INFO = "https://open.tiktokapis.com/v2/user/info/?fields=open_id,display_name"

    val configured get() = true

    fun start(ctx: Context) {
        ctx.startActivity(Intent(ctx, TikTokLoginActivity::class.java))
    }

    fun authorizeUrl(ctx: Context): Uri {
        val store = AccountStore.get(ctx)
        val verifier = Pkce.random()
        val state = Pkce.random(32)
        store.pendingVerifier = verifier
        // Prefixed as VkAuth does, so a VK state can never pass for a TikTok one.
        store.pendingState = "tt:$state"
        return Uri.parse(AUTHORIZE).buildUpon()
            .appendQueryParameter("client_key", CLIENT_KEY)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", "user.info.basic,video.upload,video.publish")
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", Pkce.challenge(verifier))
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
    }

    /** Procesa la vuelta del OAuth ("http://localhost:8723/callback/?code=…&state=…"). */
    suspend fun handleCallback(ctx: Context, uri: Uri) {
        val store = AccountStore.get(ctx)
        uri.getQueryParameter("error")?.let {
            throw ApiException(uri.getQueryParameter("error_description") ?: it)
        }
        if (store.pendingState != "tt:${uri.getQueryParameter("state")}") {
            throw ApiException("Estado de inicio de sesión no válido")
        }
        val code = uri.getQueryParameter("code") ?: throw ApiException("TikTok no devolvió código")
        val verifier = store.pendingVerifier ?: throw ApiException("Falta el verificador PKCE")
        store.pendingState = null; store.pendingVerifier = null
        val json = tokenRequest(
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to REDIRECT_URI,
            "code_verifier" to verifier,
        )
        save(store, json)
        // The display name is only a label; without it the profile is still saved.
        val name = runCatching { displayName(store.tiktokAccess!!) }.getOrDefault("")
        store.tiktokProfilesJson = AccountChoices.upsert(store.tiktokProfilesJson, profileJson(store).put("label", name))
    }

    /** Access-token vigente (refresca con el refresh-token dos minutos antes de caducar). */
    suspend fun validToken(ctx: Context): String {
        val store = AccountStore.get(ctx)
        val access = store.tiktokAccess ?: throw ApiException("TikTok no está conectado")
        if (System.currentTimeMillis() < store.tiktokExpiresAt - 120_000) return access
        val refresh = store.tiktokRefresh ?: return access
        save(store, tokenRequest("grant_type" to "refresh_token", "refresh_token" to refresh))
        return store.tiktokAccess!!
    }

    /** Nombre del perfil TikTok activo. */
    fun activeName(ctx: Context): String? {
        val store = AccountStore.get(ctx)
        return AccountChoices.profiles(store.tiktokProfilesJson)
            .firstOrNull { it.optString("id") == store.tiktokOpenId }?.optString("label")?.ifEmpty { null }
    }

    private suspend fun tokenRequest(vararg params: Pair<String, String>): JSONObject = withContext(Dispatchers.IO) {
        val form = FormBody.Builder().add("client_key", CLIENT_KEY).add("client_secret", CLIENT_SECRET)
        for ((k, v) in params) form.add(k, v)
        val json = Http.client.newCall(Request.Builder().url(TOKEN).post(form.build()).build()).execute().jsonOrThrow()
        if (!json.has("access_token")) {
            throw ApiException("TikTok: " + json.optString("error_description", json.optString("error", json.toString())))
        }
        json
    }

    /** Writes the active session and mirrors it into the saved profiles, keeping their labels. */
    private fun save(store: AccountStore, json: JSONObject) {
        store.tiktokAccess = json.getString("access_token")
        store.tiktokRefresh = json.optString("refresh_token").ifEmpty { store.tiktokRefresh }
        store.tiktokExpiresAt = System.currentTimeMillis() + json.optLong("expires_in", 86_400) * 1000
        json.optString("open_id").ifEmpty { null }?.let { store.tiktokOpenId = it }
        if (store.tiktokOpenId != null) {
            store.tiktokProfilesJson = AccountChoices.upsert(store.tiktokProfilesJson, profileJson(store).put("label", ""))
        }
    }

    private fun profileJson(store: AccountStore): JSONObject = JSONObject()
        .put("id", store.tiktokOpenId)
        .put("access", store.tiktokAccess)
        .put("refresh", store.tiktokRefresh)
        .put("expires", store.tiktokExpiresAt)

    private suspend fun displayName(token: String): String = withContext(Dispatchers.IO) {
        val json = Http.client.newCall(
            Request.Builder().url(USER_INFO).header("Authorization", "Bearer $token").build()
        ).execute().jsonOrThrow()
        json.getJSONObject("data").getJSONObject("user").getString("display_name")
    }
}
