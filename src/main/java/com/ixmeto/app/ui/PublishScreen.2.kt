/*
 * Turns a picked video into a local file and publishes it to the selected connected platforms,
 * keeping screen state in Compose MutableState holders behind named extension properties. A picked
 * Uri goes through onVideoPicked and importUri, which store the file path and clear any earlier
 * batch id. publish reads that path with the title and caption, queues the non-VK platforms on
 * PublishWorker and opens VkUploadActivity for VK. When YouTube needs consent, publish launches it
 * and stops; onGoogleResult then marks YouTube connected so the user can publish again.
 */
package com.ixmeto.app.ui

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.ixmeto.app.auth.GoogleAuth
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.data.VideoCache
import com.ixmeto.app.publish.Platform
import com.ixmeto.app.publish.PublishWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * The extension properties only forward to value and are keyed by type alone, so any
 * MutableState<String?> exposes both videoPath and batch.
 */
private fun newVideoPath(): MutableState<String?> = mutableStateOf(null)
private var MutableState<String?>.videoPath: String?
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.importing: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<String>.title: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.caption: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.selectedCsv: String
    get() = value
    set(v) { value = v }
private var MutableState<String?>.batch: String?
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.starting: Boolean
    get() = value
    set(v) { value = v }

private fun newTitle(): MutableState<String> = mutableStateOf("")
private fun newCaption(): MutableState<String> = mutableStateOf("")
/**
 * Starts as every Platform name joined by commas, so all platforms begin selected.
 */
private fun newSelectedCsv(): MutableState<String> = mutableStateOf(Platform.entries.joinToString(",") { it.name })

private fun newBatch(): MutableState<String?> = mutableStateOf(null)

private fun MainActivity.toastLong(msg: String) =
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

private fun importUri(
    scope: CoroutineScope,
    importingMutable: MutableState<Boolean>,
    activity: MainActivity,
    videoPathMutable: MutableState<String?>,
    batchMutable: MutableState<String?>,
    uri: Uri
) {
    importingMutable.importing = true
    scope.launch {
        try {
            val file = VideoCache.import(activity, uri)
            videoPathMutable.videoPath = file.absolutePath
            // A batch id from an earlier publish no longer stays attached once a new video is
            // loaded.
            batchMutable.batch = null
        } catch (e: Exception) {
            activity.toastLong("No se pudo cargar el video: ${e.message}")
        } finally {
            // Runs on success and on failure, so importing never stays true after an exception.
            importingMutable.importing = false
        }
    }
}

private fun onVideoPicked(
    scope: CoroutineScope,
    importingMutable: MutableState<Boolean>,
    activity: MainActivity,
    videoPathMutable: MutableState<String?>,
    batchMutable: MutableState<String?>,
    uri: Uri?
) {
    // A null uri, as from a cancelled picker, leaves all state unchanged.
    uri?.let { importUri(scope, importingMutable, activity, videoPathMutable, batchMutable, it) }
}

private fun onGoogleResult(
    activity: MainActivity,
    store: AccountStore,
    res: ActivityResult
) {
    // The returned value is unused; only whether resultFromIntent throws decides which toast
    // appears.
    runCatching { GoogleAuth.resultFromIntent(activity, res.data) }
        .onSuccess {
            store.youtubeConnected = true
            activity.toastLong("YouTube autorizado. Pulsa Publicar otra vez.")
        }
        .onFailure { activity.toastLong("YouTube no autorizado: ${it.message}") }
}

private fun publish(
    selected: Set<Platform>,
    activity: MainActivity,
    scope: CoroutineScope,
    videoPathMutable: MutableState<String?>,
    connected: Map<Platform, Boolean>,
    titleMutable: MutableState<String>,
    captionMutable: MutableState<String>,
    startingMutable: MutableState<Boolean>,
    store: AccountStore,
    googleConsent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    batchMutable: MutableState<String?>
) {
    // With no imported video, publish returns without any message.
    val path = videoPathMutable.videoPath ?: return
    val video = File(path)
    // Platforms absent from connected or mapped to false are dropped; selected {YOUTUBE, VK} with
    // only VK true leaves [VK].
    val chosen = selected.filter { connected[it] == true }
    if (chosen.isEmpty()) {
        activity.toastLong("Conecta al menos una red en la pestaña Cuentas")
        return
    }
    // Title " Hi " with caption "x " gives "Hi\n\nx"; a blank title gives the trimmed caption
    // alone.
    val vkCaption = when {
        titleMutable.title.isNotBlank() -> "${titleMutable.title.trim()}\n\n${captionMutable.caption.trim()}"
        else -> captionMutable.caption.trim()
    }
    // VK is not sent through the worker; the user finishes it in VkUploadActivity.
    val apiTargets = chosen.filter { it != Platform.VK }
    // With VK as the only choice, no coroutine runs and starting is never set.
    if (apiTargets.isEmpty()) {
        VkUploadActivity.start(activity, video, vkCaption)
        return
    }
    startingMutable.starting = true
    scope.launch {
        try {
            // YouTube needs a Google access token for the worker.
            var googleToken: String? = null
            if (chosen.contains(Platform.YOUTUBE)) {
                val r = GoogleAuth.authorize(activity, store.ytAccount)
                val pi = r.pendingIntent
                if (r.hasResolution() && pi != null) {
                    // Google asks for consent first; the user publishes again once it is granted.
                    googleConsent.launch(IntentSenderRequest.Builder(pi.intentSender).build())
                    // Leaves before enqueue and before opening the VK uploader; finally still
                    // resets starting.
                    return@launch
                }
                // Stays null when YouTube is not chosen.
                googleToken = r.accessToken
            }
            // Unlike vkCaption, the title is not merged here because enqueue receives it
            // separately.
            val apiCaption = captionMutable.caption.trim()
            batchMutable.batch = PublishWorker.enqueue(
                activity, video, titleMutable.title.trim(), apiCaption, apiTargets, googleToken
            )
            // Also open the VK uploader so the user finishes it on screen.
            if (chosen.contains(Platform.VK)) VkUploadActivity.start(activity, video, vkCaption)
        } catch (e: Exception) {
            activity.toastLong("Error: ${e.message}")
        } finally {
            startingMutable.starting = false
        }
    }
}
