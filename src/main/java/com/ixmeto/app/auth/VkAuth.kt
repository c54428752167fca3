/*
 * Signs a user in to VK ID with the OAuth authorization-code flow and PKCE, keeps the access token
 * fresh, and manages a list of saved VK profiles in AccountStore. start stores a verifier and
 * state, then opens the browser; handleCallback must run later against those stored values,
 * exchange the code for tokens and load the user's name and admin groups. Every token response
 * goes through save, which writes the active session and mirrors it into the saved-profile list.
 * selectUser and removeUser switch the active session among saved profiles without a new login.
 */
package com.ixmeto.app.auth

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.ixmeto.app.data.AccountChoices
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.net.ApiException
import com.ixmeto.app.net.Http
import com.ixmeto.app.net.jsonOrThrow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Inicio de sesión con VK ID (OAuth + PKCE). La sesión activa y los perfiles VK guardados viven en
 * AccountStore.
 */
object VkAuth {
    private const val CLIENT_ID = "YOUR_VK_APP_ID"  // el ID de app de VK ID
    /**
     * Built from CLIENT_ID, so the redirect in the authorize URL and the one sent at token
     * exchange always match.
     */
    private val redirectUri get() = "vk$CLIENT_ID://vk.com/blank.html"  // esquema propio = vuelve a la app
    private const val AUTHORIZE = "https://id.vk.com/authorize"
    private const val TOKEN = "https://id.vk.com/oauth2/auth"

    val configured get() = true

    fun start(ctx: Context) {
        val store = AccountStore.get(ctx)
        val verifier = Pkce.random()
        val state = Pkce.random(32)
        store.pendingVerifier = verifier
        // The stored value carries a "vk:" prefix while the URL carries the bare state, and
        // handleCallback adds the prefix back before comparing.
        store.pendingState = "vk:$state"
        val url = Uri.parse(AUTHORIZE).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", CLIENT_ID)
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", Pkce.challenge(verifier))
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("scope", "video wall groups")
            .build()
        CustomTabsIntent.Builder().build().launchUrl(ctx, url)
    }

    /** Procesa la vuelta del OAuth ("vk<id>://vk.com/blank.html?code=…"). */
    suspend fun handleCallback(ctx: Context, uri: Uri) {
        val store = AccountStore.get(ctx)
        val error = uri.getQueryParameter("error")
        if (error != null) {
            throw ApiException(uri.getQueryParameter("error_description") ?: error)
        }
        val state = uri.getQueryParameter("state")
        // A missing state becomes "vk:null" and a cleared pendingState is null, so either case
        // fails this check.
        if (store.pendingState != "vk:$state") throw ApiException("Estado de inicio de sesión no válido")
        val code = uri.getQueryParameter("code") ?: throw ApiException("VK no devolvió código")
        val deviceId = uri.getQueryParameter("device_id") ?: throw ApiException("VK no devolvió device_id")
        val verifier = store.pendingVerifier ?: throw ApiException("Falta el verificador PKCE")
        // Pending values are cleared before the network call, so a second delivery of the same
        // callback fails the state check even if the exchange below throws.
        store.pendingState = null; store.pendingVerifier = null
        store.vkDeviceId = deviceId
        val json = tokenRequest(
            "grant_type" to "authorization_code",
            "code" to code,
            "code_verifier" to verifier,
            "redirect_uri" to redirectUri,
            "device_id" to deviceId,
            "state" to state!!,
        )
        save(store, json)
        // Runs after save so that vkAccess and vkUserId are already set.
        loadProfile(store)
    }

    /** Access-token vigente (refresca con el refresh-token si expira). */
    suspend fun validToken(ctx: Context): String {
        val store = AccountStore.get(ctx)
        val access = store.vkAccess ?: throw ApiException("VK no está conectado")
        // The token counts as stale two minutes early; with vkExpiresAt = now + 100 000 ms it is
        // refreshed.
        if (System.currentTimeMillis() < store.vkExpiresAt - 120_000) return access
        // Without a refresh token the stored access token is returned unchanged, even past expiry.
        val refresh = store.vkRefresh ?: return access
        val json = tokenRequest(
            "grant_type" to "refresh_token",
            "refresh_token" to refresh,
            "device_id" to (store.vkDeviceId ?: ""),
            "state" to Pkce.random(32),
        )
        save(store, json)
        return store.vkAccess!!
    }

    /**
     * client_id is always added first, then the caller's pairs; the call blocks, so it runs on the
     * IO dispatcher.
     */
    private suspend fun tokenRequest(vararg params: Pair<String, String>): JSONObject = withContext(Dispatchers.IO) {
        val form = FormBody.Builder().add("client_id", CLIENT_ID)
        for ((k, v) in params) form.add(k, v)
        val resp = Http.client.newCall(Request.Builder().url(TOKEN).post(form.build()).build()).execute()
        val json = resp.jsonOrThrow()
        if (!json.has("access_token")) {
            // The message prefers error_description, then error, then the whole response body.
            throw ApiException("VK: " + json.optString("error_description", json.optString("error", json.toString())))
        }
        json
    }

    private fun save(store: AccountStore, json: JSONObject) {
        store.vkAccess = json.getString("access_token")
        // When the response carries no refresh token, the previous one is kept.
        store.vkRefresh = json.optString("refresh_token").ifEmpty { store.vkRefresh }
        // With expires_in = 3600 the expiry is now + 3 600 000 ms; the same one-hour default
        // applies when the field is missing.
        store.vkExpiresAt = System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000

        // user-id: VK ID lo devuelve directamente como "user_id"
        json.optLong("user_id").takeIf { it != 0L }?.let { store.vkUserId = it.toString() }

        if (store.vkUserId != null) {
            // Stores the profile with an empty label first; loadProfile upserts it again with the
            // user's name once users.get succeeds.
            store.vkProfilesJson = AccountChoices.upsert(store.vkProfilesJson, profileJson(store).put("label", ""))
        }
    }

    /** Sesión activa como JSON de perfil VK (id, tokens, caducidad y dispositivo). */
    internal fun profileJson(store: AccountStore): JSONObject = JSONObject()
        .put("id", store.vkUserId)
        .put("access", store.vkAccess)
        .put("refresh", store.vkRefresh)
        .put("expires", store.vkExpiresAt)
        .put("device", store.vkDeviceId)

    /** Trae el usuario (users.get) y las comunidades que administra (groups.get); los fallos se ignoran. */
    @Suppress("SwallowedException")
    private suspend fun loadProfile(store: AccountStore) = withContext(Dispatchers.IO) {
        val tok = store.vkAccess ?: return@withContext
        // Each block is wrapped separately, so a failed users.get does not stop groups.get.
        runCatching {
            val users = vkCall("users.get", tok)
            val u = users.getJSONArray("response").getJSONObject(0)
            val label = (u.optString("first_name") + " " + u.optString("last_name")).trim()
            store.vkProfilesJson = AccountChoices.upsert(store.vkProfilesJson, profileJson(store).put("label", label))
        }
        runCatching {
            val groups = vkCall("groups.get", tok, "filter" to "admin,editor", "extended" to "1")
            val items = groups.getJSONObject("response").getJSONArray("items")
            val arr = JSONArray()
            for (i in 0 until items.length()) {
                val g = items.getJSONObject(i)
                arr.put(JSONObject().put("id", g.getLong("id").toString()).put("name", g.optString("name")))
            }
            // An empty or failed result leaves the previously stored groups untouched.
            if (arr.length() > 0) store.vkGroupsJson = arr.toString()
        }
    }

    /**
     * Called directly without a dispatcher switch, so callers must already be off the main thread,
     * as loadProfile is.
     */
    internal fun vkCall(method: String, token: String, vararg params: Pair<String, String>): JSONObject {
        // "v" is the VK API version parameter sent with every call.
        val form = FormBody.Builder().add("access_token", token).add("v", "5.199")
        for ((k, v) in params) form.add(k, v)
        val resp = Http.client.newCall(Request.Builder().url("https://api.vk.com/method/$method")
            .post(form.build()).build()).execute()
        val json = resp.jsonOrThrow()
        // VK reports method errors inside the JSON body under "error", so these are turned into
        // ApiException here.
        json.optJSONObject("error")?.let { throw ApiException(it.optString("error_msg")) }
        return json
    }

    /** Activa el perfil VK guardado con este id copiando su sesión a la activa (sin OAuth). */
    fun selectUser(ctx: Context, id: String) {
        val store = AccountStore.get(ctx)
        // An unknown id does nothing and leaves the current session active.
        val p = AccountChoices.profiles(store.vkProfilesJson).firstOrNull { it.optString("id") == id } ?: return
        store.vkUserId = id
        store.vkAccess = p.optString("access").takeIf { it.isNotEmpty() }
        store.vkRefresh = p.optString("refresh").takeIf { it.isNotEmpty() }
        // A missing expiry reads as 0, so the next validToken call treats the session as expired
        // and refreshes it.
        store.vkExpiresAt = p.optLong("expires")
        store.vkDeviceId = p.optString("device").takeIf { it.isNotEmpty() }
    }

    /** Quita un perfil VK guardado (la activa que se quitó se sustituye por otro si lo hay, si no queda sin
     *  sesión). */
    fun removeUser(ctx: Context, id: String) {
        val store = AccountStore.get(ctx)
        val rest = AccountChoices.profiles(store.vkProfilesJson).filter { it.optString("id") != id }
        // The filtered list is written back even when no profile matched the id.
        store.vkProfilesJson = JSONArray(rest).toString()
        if (store.vkUserId == id) {
            // If the active profile was removed, the first remaining profile becomes active; with
            // none left, the VK session is disconnected.
            rest.firstOrNull()?.let { selectUser(ctx, it.optString("id")) } ?: store.disconnectVk()
        }
    }
}
