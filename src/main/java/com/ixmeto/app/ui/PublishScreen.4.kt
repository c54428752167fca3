/*
 * Supports the publish screen with platform selection, the publish button label, the click handler
 * and a card that follows background uploads. The selection is stored as a comma-separated string
 * of platform names in a MutableState, so every toggle rebuilds that whole string from the set.
 * The progress card watches WorkManager jobs tagged with a batch id. It matches each job to its
 * platform through a "platform_" tag and draws one row per job.
 */
package com.ixmeto.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.publish.Platform
import com.ixmeto.app.publish.PublishWorker
import kotlinx.coroutines.CoroutineScope

internal fun togglePlatform(selected: Set<Platform>, p: Platform, selectedCsv: MutableState<String>) {
    // Flips membership of p, so toggling the same platform twice restores the original set; for
    // example {A} toggled with B gives "A,B", then with A gives "B".
    val updated = if (p in selected) selected - p else selected + p
    setSelectedCsv(selectedCsv, updated.joinToString(",") { it.name })
}

@Composable
private fun RowScope.publishButtonText(count: Int, starting: MutableState<Boolean>) {
    // Shows "Preparando…" while starting is true; otherwise count 1 gives "red" and any other
    // count gives "redes".
    Text(
        if (isStarting(starting)) "Preparando…" else "Publicar en $count " +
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
    googleConsent: ManagedActivityResultLauncher<Unit, String?>,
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
                        val pct = info.progress.getInt("progress", 0)
                        LinearProgressIndicator(
                            progress = { progressFraction(pct) },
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
                        val msg = info.outputData.getString("result").orEmpty()
                        if (msg.startsWith("http")) {
                            TextButton(onClick = { openResult(this, activity, msg) }) {
                                Text("✅ Abrir publicación")
                            }
                        } else Text("✅ $msg")
                    }
                    WorkInfo.State.FAILED -> Text(
                        "❌ ${info.outputData.getString("error")}",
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
    info.tags.firstOrNull { it.startsWith("platform_") }
        ?.removePrefix("platform_")
        ?.let { Platform.valueOf(it) }
