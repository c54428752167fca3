/*
 * Stand-in for Google Identity Services' authorization API (Identity, AuthorizationClient,
 * AuthorizationRequest, AuthorizationResult): only the members the app calls. Sign-in services
 * are not rebuilt here; this one grants the requested scopes to the requested account at once, with
 * no consent screen, by asking the token endpoint (in tests and the README's start command, the API
 * stand-in in stubs/api) for an access token.
 */
package com.google.android.gms.auth.api.identity

import android.accounts.Account
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.ixmeto.app.net.Http
import java.util.concurrent.Executors
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

object Identity {
    fun getAuthorizationClient(context: Context) = AuthorizationClient(context.packageName)
}

class AuthorizationRequest private constructor(val scopes: List<Scope>, val account: Account?) {
    class Builder {
        private var scopes: List<Scope> = emptyList()
        private var account: Account? = null
        fun setRequestedScopes(scopes: List<Scope>) = apply { this.scopes = scopes }
        fun setAccount(account: Account) = apply { this.account = account }
        fun build() = AuthorizationRequest(scopes, account)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class AuthorizationResult(val accessToken: String?, val pendingIntent: PendingIntent?) {
    fun hasResolution() = pendingIntent != null
}

class AuthorizationClient(private val clientId: String) {
    /** Asks the token endpoint for a token of the requested scopes, implicit grant. */
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> = Tasks.call(executor) {
        val url = "https://accounts.google.com/o/oauth2/v2/auth".toHttpUrl().newBuilder()
            .addQueryParameter("response_type", "token")
            .addQueryParameter("client_id", clientId)
            .addQueryParameter("redirect_uri", "$clientId:/oauth2redirect")
            .addQueryParameter("scope", request.scopes.joinToString(" ") { it.scopeUri })
            .apply { request.account?.let { addQueryParameter("login_hint", it.name) } }
            .build()
        val location = noRedirects.newCall(Request.Builder().url(url).build()).execute().use { it.header("Location") }
        val token = location?.let { Uri.parse(it.replaceFirst('#', '?')).getQueryParameter("access_token") }
            ?: throw ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED))
        AuthorizationResult(token, null)
    }

    /** This stand-in never asks for consent, so no consent result ever comes back. */
    fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult =
        throw ApiException(Status.RESULT_CANCELED)

    private companion object {
        val executor = Executors.newCachedThreadPool()
        val noRedirects = Http.client.newBuilder().followRedirects(false).build()
    }
}
