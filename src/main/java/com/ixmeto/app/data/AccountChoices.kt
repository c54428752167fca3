package com.ixmeto.app.data

import android.content.Context
import com.ixmeto.app.auth.MetaAuth
import com.ixmeto.app.publish.Platform
import org.json.JSONArray
import org.json.JSONObject

/**
 * Capa común para ELEGIR CUENTA / página / perfil activo por plataforma.
 * Pasa por AccountStore, así todas las llamadas leen la misma cuenta activa.
 *
 * YouTube guarda MÚLTIPLES cuentas como CSV de emails + la cuenta activa.
 * Las otras plataformas guardan la lista conectada + el id activo:
 *   Facebook → MetaAuth pages (id/name) · activo fbPageId
 *   Instagram→ MetaAuth pages (igId/@igUsername) · activo igUserId
 *   TikTok   → perfiles JSON (id/label/access/refresh/expires) · activo tiktokOpenId
 *   VK       → grupos JSON (id/name) · activo vkGroupId
 */
object AccountChoices {
    data class Choice(val id: String, val label: String)

    // ------------------------------------------------------------------ listar las conectadas
    fun list(ctx: Context, p: Platform): List<Choice> {
        val s = AccountStore.get(ctx)
        return when (p) {
            Platform.YOUTUBE -> ytEmails(s).map { Choice(it, it) }.ifEmpty {
                // sin lista CSV pero con conexión base: mostrar la predeterminada
                if (s.youtubeConnected) listOf(Choice("predeterminada", "Cuenta de Google del teléfono")) else emptyList()
            }
            Platform.FACEBOOK -> MetaAuth.savedPages(ctx).map { Choice(it.id, it.name) }
            Platform.INSTAGRAM -> MetaAuth.savedPages(ctx).filter { it.igId != null }.distinctBy { it.igId }
                .map { Choice(it.igId!!, "@" + (it.igUsername ?: it.igId)) }
            Platform.TIKTOK -> profiles(s.tiktokProfilesJson).map { Choice(it.getString("id"), it.optString("label")) }.ifEmpty {
                if (s.tiktokRefresh != null) listOf(Choice(s.tiktokOpenId ?: "actual", "Cuenta conectada")) else emptyList()
            }
            Platform.VK -> vkGroups(s).map { Choice(it.first, it.second) }
        }
    }

    // ------------------------------------------------------------------ activo + seleccionar
    fun activeId(ctx: Context, p: Platform): String? {
        val s = AccountStore.get(ctx)
        return when (p) {
            Platform.YOUTUBE -> s.ytAccount ?: if (s.youtubeConnected) "predeterminada" else null
            Platform.FACEBOOK -> s.fbPageId
            Platform.INSTAGRAM -> s.igUserId
            Platform.TIKTOK -> s.tiktokOpenId ?: if (s.tiktokRefresh != null) "actual" else null
            Platform.VK -> s.vkGroupId.trimStart(*charArrayOf()).takeIf { it.isNotEmpty() }
        }
    }

    fun activeLabel(ctx: Context, p: Platform): String? {
        val id = activeId(ctx, p) ?: return null
        return list(ctx, p).firstOrNull { it.id == id }?.label
            ?: when (p) {
                Platform.FACEBOOK -> AccountStore.get(ctx).fbPageName
                Platform.INSTAGRAM -> AccountStore.get(ctx).igUsername?.let { "@$it" }
                else -> null
            }
    }

    /** Activa la cuenta [id] de [p]. */
    fun select(ctx: Context, p: Platform, id: String) {
        val s = AccountStore.get(ctx)
        when (p) {
            Platform.YOUTUBE -> { s.ytAccount = if (id == "predeterminada") null else id }
            Platform.FACEBOOK -> MetaAuth.savedPages(ctx).firstOrNull { it.id == id }?.let { MetaAuth.selectFacebook(ctx, it) }
            Platform.INSTAGRAM -> MetaAuth.savedPages(ctx).firstOrNull { it.igId == id }?.let { MetaAuth.selectInstagram(ctx, it) }
            Platform.TIKTOK -> profiles(s.tiktokProfilesJson).firstOrNull { it.optString("id") == id }?.let {
                s.tiktokOpenId = id
                s.tiktokAccess = it.optString("access").takeIf { v -> v.isNotEmpty() }
                s.tiktokRefresh = it.optString("refresh").takeIf { v -> v.isNotEmpty() }
                s.tiktokExpiresAt = it.optLong("expires")
            }
            Platform.VK -> s.vkGroupId = id
        }
    }

    /** Quita la cuenta [id] de [p] de la lista conectada. */
    fun remove(ctx: Context, p: Platform, id: String) {
        val s = AccountStore.get(ctx)
        when (p) {
            Platform.YOUTUBE -> {
                val rest = ytEmails(s) - id
                s.ytAccountsCsv = rest.joinToString(",")
                if (s.ytAccount == id) s.ytAccount = rest.firstOrNull()
                if (rest.isEmpty()) s.youtubeConnected = false
            }
            Platform.TIKTOK -> {
                val rest = profiles(s.tiktokProfilesJson).filter { it.getString("id") != id }
                s.tiktokProfilesJson = JSONArray(rest).toString()
                if (s.tiktokOpenId == id) {
                    rest.firstOrNull()?.let { select(ctx, p, it.getString("id")) }
                        ?: run { s.disconnectTikTok(); s.tiktokOpenId = null }
                }
            }
            // Facebook, Instagram y VK no se quitan desde aquí.
            else -> Unit
        }
    }

    // ------------------------------------------------------------------ YouTube multi-cuenta
    fun ytEmails(store: AccountStore): List<String> =
        store.ytAccountsCsv.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    /** Añade un email a la lista de cuentas YouTube y lo deja como activo. */
    fun addYouTube(ctx: Context, email: String) {
        val s = AccountStore.get(ctx)
        s.ytAccountsCsv = (ytEmails(s) + email).distinct().joinToString(",")
        s.ytAccount = email
        s.youtubeConnected = true
    }

    // ------------------------------------------------------------------ internos
    fun profiles(json: String?): List<JSONObject> {
        if (json == null) return emptyList()
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    /** Añade/actualiza un perfil por id. Devuelve el JSON actualizado. */
    fun upsert(json: String?, profile: JSONObject): String {
        val id = profile.getString("id")
        val keep = profiles(json).filter { it.getString("id") != id } + run {  // conserva label editado
            val old = profiles(json).firstOrNull { it.getString("id") == id }
            if (profile.optString("label").isEmpty() && old != null) profile.put("label", old.optString("label"))
            profile
        }
        return JSONArray(keep).toString()
    }

    fun vkGroups(store: AccountStore): List<Pair<String, String>> {
        val json = store.vkGroupsJson
        val saved: List<Pair<String, String>> = if (json == null) emptyList() else runCatching { JSONArray(json) }.getOrNull()?.let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }.map { it.getString("id") to it.optString("name") }
        } ?: emptyList()
        // el id conectado que no está en la lista aparece como "Comunidad {id}"
        val cur = store.vkGroupId.trimStart(*charArrayOf())
        return if (cur.isNotEmpty() && saved.none { it.first == cur })
            saved + (cur to if (cur == "") "NOVA TRAZO" else "Comunidad $cur") else saved
    }
}
