/*
 * Runs TikTok sign-in in an embedded WebView and captures the redirect to the local callback
 * address. onCreate wipes cookies, web storage and cache, then builds the WebView and loads the
 * authorize URL. Popups the page opens are stacked in a shared FrameLayout. The main view and
 * every popup route navigations through the same client into intercept. On the first callback hit,
 * intercept passes the URI to TikTokAuth.handleCallback, shows the outcome and finishes the
 * activity.
 */
package com.ixmeto.app.ui

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.ixmeto.app.auth.TikTokAuth
import kotlinx.coroutines.launch

class TikTokLoginActivity : ComponentActivity() {

    /**
     * Set on the first callback match so the result is processed only once, because both client
     * callbacks and every popup can report the same redirect.
     */
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("Conectar TikTok")

        // Sesión limpia cada vez: NO mantiene login previo
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()

        val web = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // UA sin "; wv"
            settings.userAgentString = settings.userAgentString.replace("; wv", "")
            clearCache(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            // client is a property initialized during construction, so it already exists here even
            // though it is declared below onCreate.
            webViewClient = client
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.setSupportMultipleWindows(true)
            webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(view: WebView, isDialog: Boolean,
                                            isUserGesture: Boolean, resultMsg: Message): Boolean {
                    // Los popups se alojan dentro del mismo contenedor
                    val popup = WebView(this@TikTokLoginActivity).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.userAgentString = view.settings.userAgentString
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                        webViewClient = client
                        webChromeClient = object : WebChromeClient() {
                            override fun onCloseWindow(window: WebView) {
                                container.removeView(window); window.destroy()
                            }
                        }
                    }
                    container.addView(popup, ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    (resultMsg.obj as WebView.WebViewTransport).webView = popup
                    resultMsg.sendToTarget()
                    return true
                }
            }
        }
        // Contenedor: la ventana web y, encima, cualquier popup
        container = android.widget.FrameLayout(this).apply { addView(web) }
        setContentView(container)

        web.loadUrl(TikTokAuth.authorizeUrl(this).toString())
    }

    /**
     * Assigned in onCreate after the main WebView is built. The popup callbacks read it only when
     * the page opens or closes a window, which happens after assignment.
     */
    private lateinit var container: android.widget.FrameLayout

    private val client = object : WebViewClient() {
        // Intercepta las redirecciones
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return intercept(request.url)
        }
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Comprueba también cada página que empieza a cargar
            if (intercept(Uri.parse(url))) view.stopLoading()
        }
    }

    private fun intercept(uri: Uri): Boolean {
        if (uri.toString().startsWith("http://localhost:8723/callback/".removeSuffix("/"))) {
            if (!done) {
                done = true
                lifecycleScope.launch {
                    // A failed callback still finishes the activity, and the toast shows the
                    // exception message instead of the success text.
                    val msg = try {
                        TikTokAuth.handleCallback(this@TikTokLoginActivity, uri)
                        "TikTok conectado"
                    } catch (e: Exception) {
                        "Error al conectar TikTok: ${e.message}"
                    }
                    Toast.makeText(this@TikTokLoginActivity, msg, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
            // Returning true makes shouldOverrideUrlLoading cancel the navigation and makes
            // onPageStarted stop the load, so the callback address is never actually fetched.
            return true
        }
        // Bloquea toda navegación fuera de http/https (deeplinks, schemes raros, etc.)
        return uri.scheme != "http" && uri.scheme != "https"
    }
}
