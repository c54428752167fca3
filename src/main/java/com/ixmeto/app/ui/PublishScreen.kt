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
    val videoPath = rememberSaveable { mutableStateOf("") }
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
    ) { uri -> onPicked(scope, importing, activity, videoPath, batch, uri) }

    val googleConsent = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result -> onConsentResult(activity, store, result) }

    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Publica tu reel", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)

        Card { cardContentA(picker, importing, videoPath, activity) }
        Card { cardContentB(title, caption) }

        val anyConnected = connected.values.any { it }
        if (!anyConnected)
            ShareCard(activity, videoPath.value, title.value, caption.value, "3. Publicar en todas")
        else Card {
            shareCardContent(selected, videoPath, connected, activity, title, caption, scope, store, googleConsent, batch, selectedCsv, accountsVersion, starting)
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
