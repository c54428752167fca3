/*
 * Renders the networks section of the publish card. It shows one row per Platform entry, and only
 * platforms marked true in connected can be tapped to toggle their selection. Connected rows also
 * show the active account name and an account switcher. A full-width button below calls
 * startPublish with the shared title, caption, video path, batch and starting states, and it is
 * enabled only when a video is set, at least one selected platform is connected and no start is in
 * progress.
 */
package com.ixmeto.app.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixmeto.app.data.AccountChoices
import com.ixmeto.app.data.AccountStore
import com.ixmeto.app.publish.Platform
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.PublishCardContent(
    selected: Set<Platform>,
    videoPath: MutableState<String?>,
    connected: Map<Platform, Boolean>,
    activity: MainActivity,
    title: MutableState<String>,
    caption: MutableState<String>,
    scope: CoroutineScope,
    store: AccountStore,
    googleConsent: ManagedActivityResultLauncher<Intent, ActivityResult>,
    batch: MutableState<Boolean>,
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
                    toggleSelection(selected, p, selectedCsv) },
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
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                            color = androidx.compose.material3.MaterialTheme.colorScheme.outline,
                        )
                    } else {
                        // Cuenta activa que se usará; el selector de cuenta va a la derecha.
                        AccountChoices.activeLabel(activity, p)?.let { name ->
                            Text(
                                name,
                                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                                color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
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
        // startPublish gets the current selection.
        val onStart = remember(videoPath, selected, connected, activity, title, caption, scope, store, googleConsent, batch) {
            { startPublish(selected, activity, scope, videoPath, connected, title, caption, starting, store, googleConsent, batch) }
        }
        Button(
            onClick = onStart,
            enabled = canStart,
            modifier = Modifier.fillMaxWidth(),
        ) { startButtonLabel(connectedSelected, starting) }
    }
}
