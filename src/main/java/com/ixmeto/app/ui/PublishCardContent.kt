/*
 * Renders the text step of a publish card as two outlined fields that write straight into
 * caller-owned MutableState holders and clip input to fixed lengths.
 */
package com.ixmeto.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.activity.result.IntentSenderRequest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.ixmeto.app.data.AccountChoices
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.publish.Platform
import kotlinx.coroutines.CoroutineScope

/**
 * Declared on ColumnScope, so it can only be called inside a Column; it keeps no state, so edits
 * persist only as long as the caller's holders do.
 */
@Composable
internal fun ColumnScope.PublishCardContent(
    title: MutableState<String>,
    caption: MutableState<String>,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("2. Texto", fontWeight = FontWeight.SemiBold)
        // take(100) truncates rather than rejects, so pasting 150 characters keeps the first 100.
        OutlinedTextField(
            value = title.value,
            onValueChange = { title.value = it.take(100) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Título") },
            singleLine = true,
        )
        // The counter reads the stored value, so after a 2,500-character paste it shows 2200 /
        // 2200.
        OutlinedTextField(
            value = caption.value,
            onValueChange = { caption.value = it.take(2_200) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Descripción / caption") },
            supportingText = { Text("${caption.value.length} / 2200") },
            minLines = 4,
        )
    }
}

/*
 * Renders the networks section of the publish card. It shows one row per Platform entry, and only
 * platforms marked true in connected can be tapped to toggle their selection. Connected rows also
 * show the active account name and an account switcher. A full-width button below calls
 * publishClicked with the shared title, caption, video path, batch and starting states, and it is
 * enabled only when a video is set, at least one selected platform is connected and no start is in
 * progress.
 */
@Composable
internal fun ColumnScope.PublishCardContent(
    selected: Set<Platform>,
    videoPath: MutableState<String?>,
    connected: Map<Platform, Boolean>,
    activity: MainActivity,
    title: MutableState<String>,
    caption: MutableState<String>,
    scope: CoroutineScope,
    store: AccountStore,
    googleConsent: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    batch: MutableState<String?>,
    selectedCsv: MutableState<String>,
    accountsVersion: Int,
    starting: MutableState<Boolean>,
) {
    Column(Modifier.padding(16.dp)) {
        Text("3. Redes", fontWeight = FontWeight.SemiBold)
        // Every Platform entry is listed, so disconnected platforms still appear, with a hint to
        // connect them under accounts.
        Platform.entries.forEach { p ->
            val isConnected = connected[p] == true
            // Tocar la fila alterna la selección; el Checkbox no tiene onCheckedChange.
            Row(
                Modifier.fillMaxWidth().clickable(enabled = isConnected) {
                    togglePlatform(selected, p, selectedCsv) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = isConnected && selected.contains(p),
                    onCheckedChange = null,
                    enabled = isConnected,
                )
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(p.label)
                    if (!isConnected) {
                        Text(
                            "No conectada (ve a Cuentas)",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.outline,
                        )
                    } else {
                        // Cuenta activa que se usará; el selector de cuenta va a la derecha.
                        AccountChoices.activeLabel(activity, p)?.let { name ->
                            Text(
                                name,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
                if (isConnected) AccountSwitcher(activity, p, accountsVersion)
            }
        }

        Spacer(Modifier.size(8.dp))
        // Counts only selected platforms that are connected; for selected {A, B} with only A
        // connected this gives 1, which gates the button and feeds its label.
        val connectedSelected = selected.count { connected[it] == true }
        // The starting check blocks a second tap while a publish is being started.
        val canStart = videoPath.value != null && connectedSelected > 0 && !starting.value
        // The lambda is rebuilt when any keyed value changes, such as a new selected set, so
        // publishClicked gets the current selection.
        val onStart = remember(videoPath, selected, connected, activity, title, caption, scope, store, googleConsent, batch) {
            { publishClicked(selected, activity, scope, videoPath, connected, title, caption, starting, store, googleConsent, batch) }
        }
        Button(
            onClick = onStart,
            enabled = canStart,
            modifier = Modifier.fillMaxWidth(),
        ) { publishButtonText(connectedSelected, starting) }
    }
}
