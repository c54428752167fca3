package com.ixmeto.app.data

/**
 * One entry stored in the history.
 */
data class HistoryItem(
    val time: Long,
    val platform: String,
    val title: String,
    val link: String,
    val ok: Boolean,
    val error: String,
)
