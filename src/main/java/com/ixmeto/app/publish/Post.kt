/*
 * Holds the video file and text fields a Publisher reads.
 */
package com.ixmeto.app.publish

import java.io.File

data class Post(
    val file: File,
    val title: String,
    val caption: String,
    val googleToken: String?,
)
