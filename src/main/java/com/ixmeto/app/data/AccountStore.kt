/*
 * Keeps connected-account identifiers, tokens and publishing choices for several platforms in one
 * private SharedPreferences file. Each property is a delegate that reads the file on every access
 * and writes through on every set, so nothing is cached in fields. Every write also bumps the
 * `changes` counter, which observers collect to learn that something changed. A single
 * process-wide instance comes from `get`.
 */
package com.ixmeto.app.data

import android.content.Context
import android.content.SharedPreferences
import com.ixmeto.app.publish.Platform
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Persists connected-account identifiers and tokens.
 */
class AccountStore private constructor(ctx: Context) {
    private val p: SharedPreferences = ctx.getSharedPreferences("accounts", Context.MODE_PRIVATE)

    // Observable tick bumped on every write, so observers can react to any setting change.
    val changes = MutableStateFlow(0)

    // ---- Generic string/long accessors ----
    private fun str(key: String) = object : ReadWriteProperty<Any?, String?> {
        // A key that was never set, or was cleared by writing null, reads back as null.
        override fun getValue(thisRef: Any?, property: KProperty<*>) = p.getString(key, null)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
            // `apply` updates the in-memory view at once and saves to disk later, so a read right
            // after this sees the new value. The counter's number means nothing beyond having
            // changed.
            p.edit().putString(key, value).apply(); changes.update { it + 1 }
        }
    }

    private fun strOr(key: String, default: String) = object : ReadWriteProperty<Any?, String> {
        // A missing key yields the default without storing it, so the default holds until the
        // first explicit write.
        override fun getValue(thisRef: Any?, property: KProperty<*>) = p.getString(key, null) ?: default
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
            p.edit().putString(key, value).apply(); changes.update { it + 1 }
        }
    }

    private fun long(key: String) = object : ReadWriteProperty<Any?, Long> {
        // An absent key reads as 0, the same value the disconnect methods write, so "never set"
        // and "cleared" look alike.
        override fun getValue(thisRef: Any?, property: KProperty<*>) = p.getLong(key, 0L)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
            p.edit().putLong(key, value).apply(); changes.update { it + 1 }
        }
    }

    // ---- YouTube ----
    var youtubeConnected: Boolean
        get() = p.getBoolean("yt_connected", false)
        set(v) {
            p.edit().putBoolean("yt_connected", v).apply(); changes.update { it + 1 }
        }

    var ytAccountsCsv by strOr("yt_accounts", "") // authorized channels, comma-joined
    var ytAccount by str("yt_account")          // selected channel

    // ---- Meta (Facebook + Instagram resolved from one Meta login) ----
    var metaPagesJson by str("meta_pages")
    var fbPageId by str("fb_page_id")
    var fbPageName by str("fb_page_name")
    var fbPageToken by str("fb_page_token")     // also the Instagram fallback token
    var igUserId by str("ig_user_id")
    var igUsername by str("ig_username")
    var igToken by str("ig_token")

    // ---- TikTok ----
    var tiktokAccess by str("tt_access")
    var tiktokRefresh by str("tt_refresh")
    var tiktokExpiresAt by long("tt_expires")
    var tiktokOpenId by str("tt_open_id")       // current selection
    var tiktokProfilesJson by str("tt_profiles")

    // ---- VK ----
    var vkAccess by str("vk_access")
    var vkRefresh by str("vk_refresh")
    var vkExpiresAt by long("vk_expires")
    var vkDeviceId by str("vk_device")
    var vkUserId by str("vk_user")
    var vkProfilesJson by str("vk_profiles")
    var vkGroupsJson by str("vk_groups")

    // Pending OAuth state and PKCE verifier.
    var pendingState by str("pending_state")
    var pendingVerifier by str("pending_verifier")
    var ytPrivacy by strOr("yt_privacy", "public")
    var tiktokMode by strOr("tt_mode", "direct")
    var tiktokPrivacy by strOr("tt_privacy", "SELF_ONLY")
    var vkGroupId by strOr("vk_group", "232475510")

    /**
     * Instagram counts as connected when a user id exists and either its own token or the page
     * token does. For example, igToken null and fbPageToken "x" is connected. TikTok is judged
     * only by its refresh token, VK by its access token.
     */
    fun isConnected(platform: Platform) = when (platform) {
        Platform.YOUTUBE -> youtubeConnected || ytAccount != null
        Platform.FACEBOOK -> fbPageToken != null
        Platform.INSTAGRAM -> igUserId != null && (igToken ?: fbPageToken) != null
        Platform.TIKTOK -> tiktokRefresh != null
        Platform.VK -> vkAccess != null
    }

    /**
     * Each assignment is a separate write, so `changes` rises seven times and observers may see
     * partly cleared states.
     */
    fun disconnectMeta() {
        metaPagesJson = null
        fbPageId = null; fbPageName = null; fbPageToken = null
        igUserId = null; igUsername = null; igToken = null
    }
    /**
     * The selected open id and the stored profiles JSON are kept after disconnecting.
     */
    fun disconnectTikTok() { tiktokAccess = null; tiktokRefresh = null; tiktokExpiresAt = 0 }
    fun disconnectVk() { vkAccess = null; vkRefresh = null; vkExpiresAt = 0; vkDeviceId = null; vkUserId = null }

    companion object {
        @Volatile private var instance: AccountStore? = null
        /**
         * Double-checked locking on the volatile field builds at most one instance, and the
         * application context is kept rather than the caller's.
         */
        fun get(ctx: Context) = instance ?: synchronized(this) {
            instance ?: AccountStore(ctx.applicationContext).also { instance = it }
        }
    }
}
