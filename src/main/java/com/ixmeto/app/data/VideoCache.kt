/*
 * Keeps the videos the user picks or shares as files in the app's cache, named
 * "<unique>_<original name>", so the upload workers can read them after the picker's permission
 * is gone. cleanup, run at every start, deletes those old enough that no pending upload can still
 * need them.
 */
package com.ixmeto.app.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object VideoCache {
    private const val DIR = "videos"
    private val MAX_AGE_MS = TimeUnit.DAYS.toMillis(7)

    suspend fun import(ctx: Context, uri: Uri): File = withContext(Dispatchers.IO) {
        val name = displayName(ctx, uri) ?: uri.lastPathSegment ?: "video.mp4"
        val dir = File(ctx.cacheDir, DIR).apply { mkdirs() }
        val out = File(dir, "${System.currentTimeMillis()}_${name.substringAfterLast('/')}")
        val input = ctx.contentResolver.openInputStream(uri) ?: throw IOException("No se puede leer $uri")
        input.use { src -> out.outputStream().use { src.copyTo(it) } }
        out
    }

    fun cleanup(ctx: Context) {
        val oldest = System.currentTimeMillis() - MAX_AGE_MS
        File(ctx.cacheDir, DIR).listFiles()?.filter { it.lastModified() < oldest }?.forEach { it.delete() }
    }

    private fun displayName(ctx: Context, uri: Uri): String? = runCatching {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull()
}
