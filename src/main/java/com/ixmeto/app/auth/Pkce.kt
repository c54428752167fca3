/*
 * Produces PKCE values. random makes a URL-safe, unpadded Base64 verifier, and challenge SHA-256
 * hashes it and encodes the digest the same way.
 */
package com.ixmeto.app.auth

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.text.Charsets

object Pkce {
    fun random(bytes: Int = 48): String {
        // The default 48 bytes encode to exactly 64 characters, within PKCE's 43 to 128 range.
        val b = ByteArray(bytes)
        SecureRandom().nextBytes(b)
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        return Base64.encodeToString(b, flags)
    }

    fun challenge(verifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        return Base64.encodeToString(digest, flags)
    }
}
