/*
 * Contract each platform uploader implements, reporting progress fractions and returning a URL.
 */
package com.ixmeto.app.publish

import android.content.Context

/** Una implementación por plataforma. Devuelve la URL del vídeo publicado. */
interface Publisher {
    suspend fun publish(ctx: Context, post: Post, progress: (Float) -> Unit): String
}
