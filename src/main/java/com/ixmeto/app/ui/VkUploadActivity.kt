/*
 * Publishes one video to a VK community on screen. start opens it with the video and caption.
 * Without a VK session it offers VkAuth.start; VK ID's redirect (vk<CLIENT_ID>://vk.com/blank.html)
 * comes back to this activity and goes to VkAuth.handleCallback. The saved VK profiles can be
 * switched or dropped and the community chosen; the upload runs VkPublisher with its progress and
 * link on screen, and records the outcome in History as platform VK, as PublishWorker does for the
 * other networks.
 */
package com.ixmeto.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.lifecycleScope
import com.ixmeto.app.auth.VkAuth
import com.ixmeto.app.data.AccountChoices
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.data.History
import com.ixmeto.app.data.HistoryItem
import com.ixmeto.app.publish.Platform
import com.ixmeto.app.publish.Post
import com.ixmeto.app.publish.VkPublisher
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VkUploadActivity : ComponentActivity() {
    private var video: File? = null
    private var caption = ""
    private val message = mutableStateOf<String?>(null)
    private val uploading = mutableStateOf(false)
    private val pct = mutableIntStateOf(0)
    private val link = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        video = intent.getStringExtra(EXTRA_FILE)?.let { File(it) }
        caption = intent.getStringExtra(EXTRA_CAPTION).orEmpty()
        receive(intent)
        setContent { IxmeToTheme { Surface { Screen() } } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receive(intent)
    }

    /** VK ID's redirect back to the app. */
    private fun receive(intent: Intent) {
        val uri = intent.data ?: return
        lifecycleScope.launch {
            message.value = try {
                VkAuth.handleCallback(this@VkUploadActivity, uri)
                "VK conectado"
            } catch (e: Exception) {
                "Error al conectar VK: ${e.message}"
            }
        }
    }

    private fun upload(file: File) {
        uploading.value = true; link.value = null; message.value = null
        // As in PublishWorker, the history label is the caption's first line.
        val title = caption.lineSequence().firstOrNull().orEmpty().take(80)
        lifecycleScope.launch {
            try {
                val url = withContext(Dispatchers.IO) {
                    VkPublisher.publish(this@VkUploadActivity, Post(file, "", caption, null)) {
                        pct.intValue = (it * 100).toInt().coerceIn(0, 100)
                    }
                }
                History.add(this@VkUploadActivity, HistoryItem(System.currentTimeMillis(), Platform.VK.name, title, url, true, ""))
                link.value = url
            } catch (e: Exception) {
                val error = e.message ?: e.javaClass.simpleName
                History.add(this@VkUploadActivity, HistoryItem(System.currentTimeMillis(), Platform.VK.name, title, "", false, error))
                message.value = "❌ $error"
            } finally {
                uploading.value = false
            }
        }
    }

    @Composable
    private fun Screen() {
        val store = AccountStore.get(this)
        // Re-reads the profiles and communities whenever the store changes.
        store.changes.collectAsState().value
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(Space.md),
            verticalArrangement = Arrangement.spacedBy(Space.sm),
        ) {
            Text("Publicar en VK", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(video?.name?.substringAfter('_') ?: "Sin video", style = MaterialTheme.typography.bodySmall)
            message.value?.let { Text(it) }
            if (store.vkAccess == null) {
                Button(onClick = { VkAuth.start(this@VkUploadActivity) }) { Text("Conectar VK") }
                return@Column
            }
            Text("Cuenta VK", style = MaterialTheme.typography.labelLarge)
            AccountChoices.profiles(store.vkProfilesJson).forEach { p ->
                val id = p.optString("id")
                ChoiceRow(p.optString("label").ifEmpty { "VK $id" }, id == store.vkUserId,
                    onSelect = { VkAuth.selectUser(this@VkUploadActivity, id) },
                    onRemove = { VkAuth.removeUser(this@VkUploadActivity, id) })
            }
            TextButton(onClick = { VkAuth.start(this@VkUploadActivity) }) { Text("Añadir otra cuenta") }
            Text("Comunidad", style = MaterialTheme.typography.labelLarge)
            val groupId = AccountChoices.activeId(this@VkUploadActivity, Platform.VK)
            AccountChoices.list(this@VkUploadActivity, Platform.VK).forEach { c ->
                ChoiceRow(c.label, c.id == groupId, onSelect = { AccountChoices.select(this@VkUploadActivity, Platform.VK, c.id) }, onRemove = null)
            }
            Button(
                onClick = { video?.let { upload(it) } },
                enabled = video != null && !uploading.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Subir a VK") }
            if (uploading.value || link.value != null) {
                ProgressCard(this@VkUploadActivity, pct.intValue, indeterminate = false,
                    message = if (link.value != null) "✅ Publicado en VK" else "Subiendo a VK…", result = link.value)
            }
        }
    }

    companion object {
        private const val EXTRA_FILE = "file"
        private const val EXTRA_CAPTION = "caption"

        fun start(context: Context, file: File, caption: String) {
            context.startActivity(
                Intent(context, VkUploadActivity::class.java)
                    .putExtra(EXTRA_FILE, file.absolutePath)
                    .putExtra(EXTRA_CAPTION, caption)
            )
        }
    }
}
