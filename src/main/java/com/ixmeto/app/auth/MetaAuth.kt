/*
 * Loads a Meta user's Facebook Pages from the Graph API and keeps them as JSON in AccountStore. It
 * also keeps one Facebook page and one Instagram account selected. loadPages merges fetched pages
 * with saved ones and then reselects. selectFacebook and selectInstagram copy a page's id, name
 * and token into the store. removePage drops a saved page and moves any affected selection to what
 * remains. parse reads both the Graph response and the stored array, because toJson writes the
 * same field names.
 */
package com.ixmeto.app.auth

import android.content.Context
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.net.Http
import com.ixmeto.app.net.jsonOrThrow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object MetaAuth {
    const val GRAPH = "https://graph.facebook.com/v21.0"

    // Permisos que pedimos en el flujo OAuth de Meta.
    val PERMISSIONS = listOf(
        "pages_show_list",
        "pages_read_engagement",
        "pages_manage_posts",
        "instagram_basic",
        "instagram_content_publish",
        "business_management"
    )

    data class Page(
        val id: String,
        val name: String,
        val token: String,
        val igId: String?,
        val igUsername: String?
    ) {
        fun toJson(): JSONObject {
            val o = JSONObject().put("id", id).put("name", name).put("access_token", token)
            if (igId != null) o.put("instagram_business_account",
                JSONObject().put("id", igId).put("username", igUsername ?: ""))
            return o
        }
    }

    /** Trae todas las páginas accesibles con su token de página y su IG vinculado. */
    suspend fun loadPages(ctx: Context, userToken: String): List<Page> = withContext(Dispatchers.IO) {
        // Both Instagram link fields are requested because parse falls back from the business
        // account to the connected one.
        val fields = "id,name,access_token,instagram_business_account{id,username},connected_instagram_account{id,username}"
        val url = "$GRAPH/me/accounts".toHttpUrl().newBuilder()
            .addQueryParameter("fields", fields)
            .addQueryParameter("limit", "100")
            .addQueryParameter("access_token", userToken).build()
        val resp = Http.client.newCall(Request.Builder().url(url).build()).execute().jsonOrThrow()
        val arr = resp.optJSONArray("data") ?: JSONArray()
        val fetched = parse(arr)
        val store = AccountStore.get(ctx)
        // Fetched pages come first, so distinctBy keeps the fresh token when an id is also saved,
        // and saved pages absent from the response survive. Example: fetched A,B plus saved B,C
        // gives A, fetched B, C.
        val pages = (fetched + savedPages(ctx)).distinctBy { it.id }
        // Conserva todas las páginas autorizadas, nuevas y guardadas.
        store.metaPagesJson = JSONArray(pages.map { it.toJson() }).toString()
        if (pages.isNotEmpty()) {
            // The current Facebook page stays selected if it is still present; otherwise the first
            // page is used.
            val fb = pages.firstOrNull { it.id == store.fbPageId } ?: pages.first()
            selectFacebook(ctx, fb)
            val ig = pages.filter { it.igId != null }
            // Instagram follows the same rule among pages that have a linked account. If no page
            // has one, the stored Instagram values are left unchanged.
            ig.firstOrNull { it.igId == store.igUserId }?.let { selectInstagram(ctx, it) }
                ?: ig.firstOrNull()?.let { selectInstagram(ctx, it) }
        } else {
            store.disconnectMeta()
        }
        pages
    }

    fun savedPages(ctx: Context): List<Page> =
        AccountStore.get(ctx).metaPagesJson?.let { parse(JSONArray(it)) } ?: emptyList()

    fun selectFacebook(ctx: Context, page: Page) {
        val store = AccountStore.get(ctx)
        store.fbPageId = page.id
        store.fbPageName = page.name
        store.fbPageToken = page.token
    }

    fun selectInstagram(ctx: Context, page: Page) {
        val store = AccountStore.get(ctx)
        store.igUserId = page.igId
        store.igUsername = page.igUsername
        store.igToken = page.token
    }

    fun removePage(ctx: Context, pageId: String) {
        val store = AccountStore.get(ctx)
        val rest = savedPages(ctx).filterNot { it.id == pageId }
        store.metaPagesJson = JSONArray(rest.map { it.toJson() }).toString()
        // When the removed page was the Facebook selection, the first remaining page takes over,
        // or the fields are cleared if none remain.
        if (store.fbPageId == pageId) {
            rest.firstOrNull()?.let { selectFacebook(ctx, it) } ?: run {
                store.fbPageId = null
                store.fbPageName = null
                store.fbPageToken = null
            }
        }
        // Reselects when no remaining page carries the stored id. A null stored id counts as
        // carried by any remaining page without Instagram.
        if (rest.none { it.igId == store.igUserId }) {
            rest.firstOrNull { it.igId != null }?.let { selectInstagram(ctx, it) } ?: run {
                store.igUserId = null
                store.igUsername = null
                store.igToken = null
            }
        }
    }

    internal fun parse(arr: JSONArray): List<Page> =
        (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            // optString returns empty for absent keys, and ifEmpty turns that into null, so a link
            // without id yields igId null.
            val ig = p.optJSONObject("instagram_business_account")
                ?: p.optJSONObject("connected_instagram_account")
            Page(
                p.getString("id"),
                p.optString("name"),
                p.getString("access_token"),
                ig?.optString("id")?.ifEmpty { null },
                ig?.optString("username")?.ifEmpty { null }
            )
        }
}
