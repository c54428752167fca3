/*
 * Holds view, like and comment counts, any of which may be null.
 */
package com.ixmeto.app.data

data class Stats(
    val views: Long?,
    val likes: Long?,
    val comments: Long?,
)
