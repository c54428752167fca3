/*
 * Requests Google authorization for the YouTube upload scope through Identity Services. request
 * builds the scope request and can pin it to one account. authorize sends that request and
 * suspends until the task completes. When the result needs user consent, the caller runs that flow
 * and reads the returned intent with resultFromIntent. chooseAccountIntent supplies an email that
 * authorize can then pin.
 */
package com.ixmeto.app.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import kotlinx.coroutines.tasks.await

/**
 * Obtiene la autorización de la API de YouTube usando la API de Autorización de Google
 * (Identity Services).
 */
object GoogleAuth {
    private const val YOUTUBE_UPLOAD = "https://www.googleapis.com/auth/youtube.upload"

    private fun request(email: String?): AuthorizationRequest {
        val b = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(YOUTUBE_UPLOAD)))
        // With no email, account choice is left to Google. With one, a Google-type Account steers
        // consent to that account.
        if (email != null) b.setAccount(Account(email, "com.google"))
        return b.build()
    }

    /**
     * Autoriza el scope de subida de YouTube. Si se conoce [email], se fuerza esa cuenta.
     */
    suspend fun authorize(activity: Activity, email: String? = null): AuthorizationResult {
        val client = Identity.getAuthorizationClient(activity)
        // await bridges the Play Services task, so a failed task throws here instead of returning.
        return client.authorize(request(email)).await()
    }

    /** Selector estándar de cuenta Google. */
    fun chooseAccountIntent(): Intent = AccountManager.newChooseAccountIntent(
        null, null, arrayOf("com.google"), null, null, null, null
    )

    /** Extrae el resultado de la autorización del intent devuelto por el flujo de consent. */
    fun resultFromIntent(activity: Activity, data: Intent?): AuthorizationResult =
        Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(data)
}
