/*
 * Keeps a newest-first log of HistoryItem entries as one JSON array string in private
 * SharedPreferences. add reads the whole list through all, puts the item first, trims it to
 * MAX_ITEMS and rewrites the string; clear removes the key. Stored data that fails to parse reads
 * as an empty list.
 */
package com.ixmeto.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object History {
    private const val PREFS_NAME = "history"
    private const val KEY_ITEMS = "items"
    private const val MAX_ITEMS = 500

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Keeps concurrent adds in this process from reading the same list and losing an entry.
     */
    @Synchronized
    fun add(ctx: Context, item: HistoryItem) {
        val list = all(ctx).toMutableList()
        // Index 0 is newest, so the trim below drops the oldest entries.
        list.add(0, item)
        // Cap the stored history so it doesn't grow forever.
        if (list.size > MAX_ITEMS) list.subList(MAX_ITEMS, list.size).clear()

        val json = JSONArray()
        list.forEach { json.put(serialize(it)) }
        prefs(ctx).edit().putString(KEY_ITEMS, json.toString()).apply()
    }

    fun all(ctx: Context): List<HistoryItem> {
        val raw = prefs(ctx).getString(KEY_ITEMS, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { deserialize(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().remove(KEY_ITEMS).apply()
    }

    private fun serialize(item: HistoryItem): JSONObject = JSONObject().apply {
        put("time", item.time)
        put("platform", item.platform)
        put("title", item.title)
        put("link", item.link)
        put("ok", item.ok)
        put("error", item.error)
    }

    /**
     * Missing fields come back as 0, an empty string or false rather than throwing.
     */
    private fun deserialize(o: JSONObject): HistoryItem = HistoryItem(
        time = o.optLong("time"),
        platform = o.optString("platform"),
        title = o.optString("title"),
        link = o.optString("link"),
        ok = o.optBoolean("ok"),
        error = o.optString("error"),
    )
}
