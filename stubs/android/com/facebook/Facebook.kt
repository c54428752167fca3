/*
 * Stand-in for the Facebook Login SDK's core types (CallbackManager, FacebookCallback,
 * FacebookException, AccessToken): only the members the app calls. Sign-in services are not
 * rebuilt here; see login/LoginManager.kt for the login itself.
 */
package com.facebook

import com.facebook.login.LoginResult

class FacebookException(message: String?) : RuntimeException(message)

class AccessToken(val token: String)

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

/** Holds the callback that LoginManager.registerCallback attaches to it. */
interface CallbackManager {
    var callback: FacebookCallback<LoginResult>?

    object Factory {
        fun create(): CallbackManager = object : CallbackManager {
            override var callback: FacebookCallback<LoginResult>? = null
        }
    }
}
