/*
 * Builds the publish screen, where the user picks or receives a video, enters a title and caption
 * and sends the reel to the chosen platforms. Form fields and the current batch id are held in
 * saveable state, so they survive recreation, and the screen passes them as shared state to the
 * helper card composables and launcher callbacks. The set of linked platforms is recomputed each
 * time the account store's change flow emits a new value. While a batch id exists, a progress card
 * follows the publish card.
 */
package com.ixmeto.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.publish.Platform
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import com.ixmeto.app.auth.GoogleAuth
import com.ixmeto.app.data.VideoCache
import com.ixmeto.app.publish.PublishWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import android.text.format.Formatter
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.work.WorkInfo
import androidx.work.WorkManager
import android.app.Activity
import android.content.Intent
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.ixmeto.app.share.ShareHelper
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.ixmeto.app.data.AccountChoices

@Composable
fun PublishScreen(activity: MainActivity, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val store = remember { AccountStore.get(activity) }

    // Re-checks link status whenever the account store changes.
    val accountsVersion = store.changes.collectAsState().value
    // Keyed on the emitted version, so isConnected is queried again only when the store reports a
    // change, not on every recomposition.
    val connected = remember(accountsVersion) {
        // VK always counts as connected.
        Platform.entries.associateWith { it == Platform.VK || store.isConnected(it) }
    }

    // Form state survives rotation / process death (rememberSaveable).
    val videoPath = rememberSaveable { newVideoPath() }
    // Plain remember, not rememberSaveable, so this flag and starting return to false after the
    // activity is recreated.
    val importing = remember { mutableStateOf(false) }
    val title = rememberSaveable { mutableStateOf("") }
    val caption = rememberSaveable { mutableStateOf("") }
    val selectedCsv = rememberSaveable { mutableStateOf("") }
    // Saveable state holds the selection as one comma-joined string; blank pieces are dropped, so
    // "" gives an empty set and "VK," gives {VK}. A name that is not a Platform entry makes
    // valueOf throw.
    val selected = selectedCsv.value.split(',').filter { it.isNotBlank() }.map { Platform.valueOf(it) }.toSet()
    val batch = rememberSaveable { mutableStateOf<String?>(null) }
    val starting = remember { mutableStateOf(false) }

    // A video shared from another app arrives through the activity.
    val incoming = activity.incomingVideo.collectAsState().value
    // Clearing incomingVideo after the import keeps the same shared video from being imported
    // again. The null that follows restarts this effect, and let skips it.
    LaunchedEffect(incoming) {
        incoming?.let { importUri(scope, importing, activity, videoPath, batch, it); activity.incomingVideo.value = null }
    }

    // PickVisualMedia returns a null uri when the user cancels, so onPicked must accept null.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> onVideoPicked(scope, importing, activity, videoPath, batch, uri) }

    val googleConsent = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result -> onGoogleResult(activity, store, result) }

    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Publica tu reel", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)

        Card { VideoSection(picker, importing, videoPath, activity) }
        Card { PublishCardContent(title, caption) }

        val anyConnected = connected.values.any { it }
        if (!anyConnected)
            ShareCard(activity, videoPath.value, title.value, caption.value, "3. Publicar en todas")
        else Card {
            PublishCardContent(selected, videoPath, connected, activity, title, caption, scope, store, googleConsent, batch, selectedCsv, accountsVersion, starting)
        }

        // Shown only once a batch id is set. Because batch is saveable, progress stays visible
        // after rotation.
        batch.value?.let{ ProgressCard(activity, it) }

        // Once any platform is linked, this card still offers the share flow for the networks that
        // are not linked.
        if (anyConnected)
            ShareCard(activity, videoPath.value, title.value, caption.value, "Modo compartir (resto de redes)")
        else Text(
            "Para publicar automáticamente sin abrir cada app, conecta las redes en la pestaña Cuentas.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline,
        )
    }
}

/*
 * Turns a picked video into a local file and publishes it to the selected connected platforms,
 * keeping screen state in caller-owned Compose MutableState holders. A picked Uri goes through
 * onVideoPicked and importUri, which store the file path and clear any earlier batch id. publish
 * reads that path with the title and caption, queues the non-VK platforms on PublishWorker and
 * opens VkUploadActivity for VK. When YouTube needs consent, publish launches it and stops;
 * onGoogleResult then marks YouTube connected so the user can publish again.
 */
private fun newVideoPath(): MutableState<String?> = mutableStateOf(null)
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
    importing: MutableState<Boolean>,
    activity: MainActivity,
    videoPath: MutableState<String?>,
    batch: MutableState<String?>,
    uri: Uri
) {
    importing.value = true
    scope.launch {
        try {
            val file = VideoCache.import(activity, uri)
            videoPath.value = file.absolutePath
            // A batch id from an earlier publish no longer stays attached once a new video is
            // loaded.
            batch.value = null
        } catch (e: Exception) {
            activity.toastLong("No se pudo cargar el video: ${e.message}")
        } finally {
            // Runs on success and on failure, so importing never stays true after an exception.
            importing.value = false
        }
    }
}

private fun onVideoPicked(
    scope: CoroutineScope,
    importing: MutableState<Boolean>,
    activity: MainActivity,
    videoPath: MutableState<String?>,
    batch: MutableState<String?>,
    uri: Uri?
) {
    // A null uri, as from a cancelled picker, leaves all state unchanged.
    uri?.let { importUri(scope, importing, activity, videoPath, batch, it) }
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
    videoPath: MutableState<String?>,
    connected: Map<Platform, Boolean>,
    title: MutableState<String>,
    caption: MutableState<String>,
    starting: MutableState<Boolean>,
    store: AccountStore,
    googleConsent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    batch: MutableState<String?>
) {
    // With no imported video, publish returns without any message.
    val path = videoPath.value ?: return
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
        title.value.isNotBlank() -> "${title.value.trim()}\n\n${caption.value.trim()}"
        else -> caption.value.trim()
    }
    // VK is not sent through the worker; the user finishes it in VkUploadActivity.
    val apiTargets = chosen.filter { it != Platform.VK }
    // With VK as the only choice, no coroutine runs and starting is never set.
    if (apiTargets.isEmpty()) {
        VkUploadActivity.start(activity, video, vkCaption)
        return
    }
    starting.value = true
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
            val apiCaption = caption.value.trim()
            batch.value = PublishWorker.enqueue(
                activity, video, title.value.trim(), apiCaption, apiTargets, googleToken
            )
            // Also open the VK uploader so the user finishes it on screen.
            if (chosen.contains(Platform.VK)) VkUploadActivity.start(activity, video, vkCaption)
        } catch (e: Exception) {
            activity.toastLong("Error: ${e.message}")
        } finally {
            starting.value = false
        }
    }
}

/*
 * Renders a column-scoped composable driven by two MutableState holders that the caller owns.
 * importing gates the picker button and the spinner, and videoPath switches the button label and
 * feeds the file info line. Nothing here writes either state, so the launcher's result handling
 * must set them.
 */
// Video card content of the publish screen: lets the user pick a video and shows
// the import progress and the chosen file's name and size.

@Composable
private fun ColumnScope.VideoSection(
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    importing: MutableState<Boolean>,
    videoPath: MutableState<String?>,
    activity: MainActivity,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("1. Video", fontWeight = FontWeight.SemiBold)
        Text(
            "Vertical 9:16, MP4, idealmente de menos de 90 s (Instagram y Facebook) y 3 min (YouTube Shorts).",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The picker is restricted to videos and cannot be relaunched while importing is true,
            // so two imports never overlap from this button.
            Button(
                onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) },
                enabled = !importing.value,
            ) {
                Text(if (videoPath.value == null) "Elegir video" else "Cambiar video")
            }
            Spacer(Modifier.width(12.dp))
            // The spinner sits beside the button only while importing is true.
            if (importing.value) CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }
        // A stale path whose file no longer exists becomes null and hides the info line instead of
        // reporting a zero length.
        val selected = videoPath.value?.let { File(it) }?.takeIf { it.exists() }
        // substringAfter('_') drops everything up to the first underscore, so "abc_clip.mp4" shows
        // "clip.mp4"; a name without an underscore is shown whole.
        if (selected != null) Text("${selected.name.substringAfter('_')} · ${Formatter.formatShortFileSize(activity, selected.length())}")
    }
}

/*
 * Supports the publish screen with platform selection, the publish button label, the click handler
 * and a card that follows background uploads. The selection is stored as a comma-separated string
 * of platform names in a MutableState, so every toggle rebuilds that whole string from the set.
 * The progress card watches WorkManager jobs tagged with a batch id. It matches each job to its
 * platform through a "platform_" tag and draws one row per job.
 */
internal fun togglePlatform(selected: Set<Platform>, p: Platform, selectedCsv: MutableState<String>) {
    // Flips membership of p, so toggling the same platform twice restores the original set; for
    // example {A} toggled with B gives "A,B", then with A gives "B".
    val updated = if (p in selected) selected - p else selected + p
    selectedCsv.value = updated.joinToString(",") { it.name }
}

@Composable
internal fun RowScope.publishButtonText(count: Int, starting: MutableState<Boolean>) {
    // Shows "Preparando…" while starting is true; otherwise count 1 gives "red" and any other
    // count gives "redes".
    Text(
        if (starting.value) "Preparando…" else "Publicar en $count " +
                (if (count == 1) "red" else "redes") + " a la vez",
    )
}

/**
 * Passes every argument unchanged and in the same order to publish, and returns its result.
 */
internal fun publishClicked(
    selected: Set<Platform>,
    activity: MainActivity,
    scope: CoroutineScope,
    videoPath: MutableState<String?>,
    connected: Map<Platform, Boolean>,
    title: MutableState<String>,
    caption: MutableState<String>,
    starting: MutableState<Boolean>,
    store: AccountStore,
    googleConsent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    batch: MutableState<String?>,
) = publish(selected, activity, scope, videoPath, connected, title, caption, starting, store, googleConsent, batch)

// ---------------- progreso ----------------

@Composable
private fun ProgressCard(activity: MainActivity, batch: String) {
    // Keyed on batch so the flow is built once per batch; without remember each recomposition
    // would create a new flow and restart collection.
    val infos = remember(batch) {
        WorkManager.getInstance(activity).getWorkInfosByTagFlow(PublishWorker.batchTag(batch))
    }.collectAsState(initial = emptyList()).value
    Card {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Progreso", fontWeight = FontWeight.SemiBold)
            Text(
                "Puedes cerrar la app: las subidas siguen en segundo plano.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Jobs with no platform tag are dropped, and sorting by enum name keeps rows in a
            // fixed order whatever order WorkManager returns.
            infos.mapNotNull { info ->
                platformOf(info)?.let { it to info }
            }.sortedBy { it.first.name }.forEach { (platform, info) ->
                HorizontalDivider()
                Text(platform.label, fontWeight = FontWeight.Medium)
                when (info.state) {
                    WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED ->
                        Text("En cola (esperando conexión)…")
                    WorkInfo.State.RUNNING -> {
                        // Progress is read under the "progress" key and is 0 until the worker
                        // reports it; at 100 the job is still running, so it is labelled as
                        // processing.
                        val pct = info.progress.getInt(PublishWorker.KEY_PROGRESS, 0)
                        LinearProgressIndicator(
                            progress = { pct / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            if (pct >= 100) "Procesando…" else "Subiendo $pct %",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    WorkInfo.State.SUCCEEDED -> {
                        // A result starting with "http" becomes a button that opens it; any other
                        // text is shown as is, and a missing result shows as an empty message.
                        val msg = info.outputData.getString(PublishWorker.KEY_RESULT).orEmpty()
                        if (msg.startsWith("http")) {
                            TextButton(onClick = { runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(msg))) } }) {
                                Text("✅ Abrir publicación")
                            }
                        } else Text("✅ $msg")
                    }
                    WorkInfo.State.FAILED -> Text(
                        "❌ ${info.outputData.getString(PublishWorker.KEY_ERROR)}",
                        color = MaterialTheme.colorScheme.error,
                    )
                    WorkInfo.State.CANCELLED -> Text("Cancelado")
                }
            }
        }
    }
}

/** Plataforma a la que pertenece una tarea, leída de sus etiquetas. */
private fun platformOf(info: WorkInfo): Platform? =
    info.tags.firstOrNull { it.startsWith(PublishWorker.TAG_PLATFORM) }
        ?.removePrefix(PublishWorker.TAG_PLATFORM)
        ?.let { Platform.valueOf(it) }

/*
 * Shows the progress of preparing a post, then hands the finished video and its caption to each
 * installed platform app. ProgressCard draws either an indeterminate bar or a percentage bar, plus
 * a link to the result when there is one. ShareCard keeps the set of already opened platforms as a
 * comma-separated string in saveable state keyed by the video path, so a different video starts a
 * fresh set. The chained Siguiente button and the per-platform buttons both go through open(),
 * which adds a platform to that set only when ShareHelper.share returns true.
 */
/**
 * The bar's fraction is pct divided by 100, so pct 45 gives 0.45 and the label "45 %". When
 * indeterminate is true, the bar animates with no fraction and the percentage label is hidden.
 */
@Composable
internal fun ProgressCard(activity: Activity, pct: Int, indeterminate: Boolean, message: String, result: String?) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Preparando la publicación", style = MaterialTheme.typography.titleMedium)
            if (indeterminate) LinearProgressIndicator(Modifier.fillMaxWidth())
            else LinearProgressIndicator(progress = { pct / 100f }, Modifier.fillMaxWidth())
            Text(message, textAlign = TextAlign.Center, maxLines = 4, overflow = TextOverflow.Ellipsis)
            if (!indeterminate) Text("$pct %", fontWeight = FontWeight.SemiBold)
            // Opens the published result link; failures to launch a viewer are ignored.
            if (result != null) TextButton(onClick = {
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result))) }
            }) { Text(result) }
        }
    }
}

/**
 * Abre las apps en cadena: [Siguiente] lanza la siguiente plataforma pendiente con el vídeo
 * ya adjunto y la descripción copiada para pegarla con mantener-pulsado → Pegar. No se
 * comprueba si se publicó; una plataforma cuenta como hecha en cuanto se abre.
 */
@Composable
private fun ShareCard(
    activity: MainActivity,
    videoPath: String?,
    title: String,
    caption: String,
    heading: String,
) {
    // The list of installed apps is computed once and follows the declaration order of
    // Platform.entries.
    val apps = remember { Platform.entries.filter { ShareHelper.installedPackage(activity, it) != null } }
    // The key is videoPath, so a new path resets the list of opened apps. The state is stored as a
    // plain string so it can be saved and restored.
    val doneCsv = rememberSaveable(videoPath) { mutableStateOf("") }
    // An empty string splits to a single blank entry, which the filter drops, giving an empty set.
    // "YOUTUBE,VK" gives the set {YOUTUBE, VK}.
    val done = doneCsv.value.split(',').filter { it.isNotBlank() }.map { Platform.valueOf(it) }.toSet()
    // next is the first installed app, in declaration order, that is not yet in the opened set. It
    // is null once every app has been opened.
    val next = apps.firstOrNull { it !in done }

    fun open(p: Platform) {
        // Only YouTube and VK get the title, followed by a blank line. A title "Trip" and caption
        // "Day 1" give "Trip\n\nDay 1". Other platforms get the caption alone.
        val text = if (title.isNotBlank() && (p == Platform.YOUTUBE || p == Platform.VK))
            "$title\n\n$caption" else caption
        // When videoPath is null, share is not called and the result counts as a failure.
        val ok = videoPath != null && ShareHelper.share(activity, p, File(videoPath), text.trim())
        // Because done is a set, opening the same platform again leaves the stored string
        // unchanged.
        if (ok) doneCsv.value = (done + p).joinToString(",") { it.name }
        else Toast.makeText(activity, "No se pudo abrir ${p.label}", Toast.LENGTH_SHORT).show()
    }

    Card { Column(Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start ) {
        Text(heading, fontWeight = FontWeight.SemiBold)
        Text(
            "Se abre cada app con el video ya cargado y la descripción copiada: mantén " +
                "pulsado el campo de texto, pulsa Pegar y publica. Después vuelve a IxmeTo y pulsa Siguiente.",
            style = MaterialTheme.typography.bodySmall
        )
        Button(onClick = { next?.let { open(it) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = videoPath != null && next != null) {
            Text(
                when {
                    videoPath == null -> "Sin video"
                    apps.isEmpty() -> "No hay apps instaladas"
                    // The counter shows the position of the next app. With 1 of 3 apps opened, it
                    // reads "2/3".
                    next == null -> "Todas abiertas"
                    else -> "Siguiente: ${next.label} (${done.size + 1}/${apps.size})"
                }
            )
        }
        // Clearing the string makes next point back to the first installed app.
        if (done.isNotEmpty()) TextButton(onClick = { doneCsv.value = "" },
            content = { Text("Reiniciar (abrir desde el principio)") })

        HorizontalDivider()
        Text("O abre una sola:", style = MaterialTheme.typography.labelLarge)

        // Every platform is listed, including ones that are not installed. Those are disabled. A
        // platform opened from here is also marked done, so the chain skips it.
        Platform.entries.forEach { p ->
            val installed = p in apps
            OutlinedButton(onClick = { open(p) },
                modifier = Modifier.fillMaxWidth(),
                enabled = videoPath != null && installed) {
                Text(
                    when {
                        p in done -> "✓ ${p.label}"
                        installed -> p.label
                        else -> "${p.label} (no instalada)"
                    }
                )
            }
        }
    } }
}

/*
 * Builds the publishing controls: an account picker for one platform, and a card that hands the
 * chosen video, title and caption to installed platform apps. AccountSwitcher reads the account
 * list and active id through AccountChoices and writes the new choice back with select. ShareCard
 * keeps the set of apps already opened in this batch as a comma-separated string in Compose state.
 * Each open goes through activity.shareTo and then adds that platform to the string, which moves
 * the main button on to the next unopened installed app.
 */
@Composable
fun AccountSwitcher(activity: MainActivity, platform: Platform, version: Int) {
    // Both reads are keyed on platform and version, so they are redone only when one of these
    // changes; a caller bumps version to force a fresh read.
    val choices = remember(platform, version) { AccountChoices.list(activity, platform) }
    // A single account leaves nothing to switch between.
    if (choices.size < 2) return
    val activeId = remember(platform, version) { AccountChoices.activeId(activity, platform) }
    // Remembered without keys, so the menu's open flag is kept when platform or version changes.
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text("\u21C5") }  // ⇅
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            choices.forEach { c ->
                DropdownMenuItem(
                    text = { Text((if (c.id == activeId) "\u2713 " else "    ") + c.label) },
                    onClick = {
                        AccountChoices.select(activity, platform, c.id)
                        open = false
                        Toast.makeText(activity, "${platform.label}: ${c.label}", Toast.LENGTH_SHORT).show()
                    }
                )
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ShareCardByApp(
    activity: MainActivity,
    videoPath: String?,
    title: String,
    caption: String,
    heading: String,
) {
    // Apps already opened this batch, kept as a comma-separated list of platform names.
    var doneCsv by remember { mutableStateOf("") }
    // The set is rebuilt only when the string changes; an empty string splits into a single blank
    // entry that the filter drops, giving an empty set.
    val done: Set<Platform> = remember(doneCsv) {
        doneCsv.split(',').filter { it.isNotBlank() }.map { Platform.valueOf(it) }.toSet()
    }
    // Worked out once for this composition, so an app installed while the card is showing is not
    // picked up.
    val apps = remember { Platform.publishable.filter { activity.isInstalled(it) } }
    // Follows the order of Platform.publishable; null once every installed app has been opened, or
    // when none is installed.
    val next = apps.firstOrNull { it !in done }

    // Does nothing until a video is chosen; otherwise it shares first and only then records the
    // platform as done.
    fun open(p: Platform) {
        if (videoPath == null) return
        activity.shareTo(p, videoPath, title, caption)
        // Written back from the set, so opening the same app twice leaves the count unchanged.
        doneCsv = (done + p).joinToString(",") { it.name }
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(Space.md)) {
            Text(heading, style = MaterialTheme.typography.titleMedium)
            Text("Abre la app con el video y la descripcion ya puestos. T\u00fa ajustas y publicas.",
                style = MaterialTheme.typography.bodySmall)

            // One button works through the selected apps one after another.
            Button(
                onClick = { if (next != null) open(next) },
                enabled = next != null && videoPath != null,
                modifier = Modifier.fillMaxWidth().padding(top = Space.sm),
            ) {
                // Checks run in this order, so "none installed" wins over "all done". With 3
                // installed apps and 1 already opened, the label reads "Siguiente: <next> (2 de
                // 3)".
                Text(
                    if (apps.isEmpty()) "No hay ninguna de las apps instalada"
                    else if (next == null) "\u2705 Publicado en todas"
                    else if (videoPath == null) "Elige primero un video"
                    else if (done.isEmpty()) "Publicar en todas (${apps.size} apps, una tras otra)"
                    else "Siguiente: ${next.label} (${done.size + 1} de ${apps.size})"
                )
            }

            // Clearing the string empties the set, so next goes back to the first installed app.
            TextButton(onClick = { doneCsv = "" }, enabled = done.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().padding(top = Space.xs)) {
                Text("Empezar de nuevo la tanda",
                    style = MaterialTheme.typography.labelSmall)
            }

            // Individual buttons for retrying or adding one extra app.
            Text("\u2014 o una por una \u2014", style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = Space.md))

            FlowRow(modifier = Modifier.fillMaxWidth().padding(top = Space.xs),
                horizontalArrangement = Arrangement.spacedBy(Space.sm),
                verticalArrangement = Arrangement.spacedBy(Space.sm)) {
                // Goes over every publishable platform, not only installed ones, so an app that is
                // not installed still gets a button, marked as such.
                Platform.publishable.forEach { p ->
                    val installed = activity.isInstalled(p)
                    OutlinedButton(
                        onClick = { open(p) },
                        enabled = videoPath != null,
                        modifier = Modifier.weight(1f),
                    ) {
                        // Not being installed takes priority over having been opened in the batch.
                        Text(
                            if (!installed) "${p.label} (no instalada)"
                            else if (p in done) "\u2713 ${p.label} (abierta)"
                            else "Abrir en ${p.label}"
                        )
                    }
                }
            }

            // TikTok cannot prefill the description.
            if (Platform.TIKTOK in apps && apps.size > 1) {
                // Only shown when TikTok is installed together with at least one other app.
                Text("\u24D8 En TikTok no se puede rellenar la descripci\u00f3n: toca el campo y p\u00e9gala (queda copiada).",
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = Space.xs))
            }
        }
    }
}
