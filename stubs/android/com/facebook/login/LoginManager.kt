/*
 * Stand-in for the Facebook Login SDK's LoginManager and LoginResult: only the members the app
 * calls. Its login contract signs in at once, with no login screen: it asks the OAuth dialog
 * endpoint (in tests and the README's start command, the API stand-in in stubs/api) for a user
 * token, implicit grant, and hands it to the callback registered on the CallbackManager.
 */
package com.facebook.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContract
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.ixmeto.app.net.Http
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    /** The session's token; logOut forgets it. */
    var currentAccessToken: AccessToken? = null
        private set

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.callback = callback
    }

    fun unregisterCallback(callbackManager: CallbackManager) {
        callbackManager.callback = null
    }

    fun logOut() {
        currentAccessToken = null
    }

    fun createLogInActivityResultContract(callbackManager: CallbackManager, loggerID: String?) =
        object : ActivityResultContract<Collection<String>, Unit>() {
            override fun createIntent(context: Context, input: Collection<String>) = Intent()
            override fun parseResult(resultCode: Int, intent: Intent?) = Unit
            override fun getSynchronousResult(context: Context, input: Collection<String>): SynchronousResult<Unit> {
                logIn(context.packageName, input, callbackManager)
                return SynchronousResult(Unit)
            }
        }

    private fun logIn(appId: String, permissions: Collection<String>, callbackManager: CallbackManager) = Thread {
        val result = runCatching {
            val url = "https://www.facebook.com/v21.0/dialog/oauth".toHttpUrl().newBuilder()
                .addQueryParameter("client_id", appId)
                .addQueryParameter("redirect_uri", "fbconnect://success")
                .addQueryParameter("response_type", "token")
                .addQueryParameter("scope", permissions.joinToString(","))
                .build()
            val location = noRedirects.newCall(Request.Builder().url(url).build()).execute().use { it.header("Location") }
            location?.let { Uri.parse(it.replaceFirst('#', '?')).getQueryParameter("access_token") }
                ?: throw FacebookException("Facebook no devolvió token")
        }
        Handler(Looper.getMainLooper()).post {
            val callback = callbackManager.callback ?: return@post
            result.onSuccess {
                currentAccessToken = AccessToken(it)
                callback.onSuccess(LoginResult(AccessToken(it)))
            }.onFailure { callback.onError(it as? FacebookException ?: FacebookException(it.message)) }
        }
    }.start()

    companion object {
        private val instance = LoginManager()
        private val noRedirects = Http.client.newBuilder().followRedirects(false).build()
        @JvmStatic fun getInstance() = instance
    }
}
