/*
 * Builds the auto-publishing settings screen as a single scrolling column. Each setting is read
 * once from AutoPilot into local Compose state, and every edit writes straight back through the
 * matching AutoPilot setter. Changing the frequency or the enable switch also calls
 * AutoPilot.schedule. Folder choices go through the system document-tree picker, and the last
 * result is re-read on a timer.
 */
package com.ixmeto.app.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixmeto.app.publish.AutoPilot
import kotlinx.coroutines.delay

@Composable
fun AutoPilotScreen(activity: MainActivity, modifier: Modifier = Modifier) {
    // These values are read only once, when the screen first enters composition. If something
    // outside this screen changes a setting, the screen will not show it until it is composed
    // again; lastStatus is the one exception because it is polled below.
    var enabled by remember { mutableStateOf(AutoPilot.getEnabled(activity)) }
    var perDay by remember { mutableStateOf(AutoPilot.getPerDay(activity)) }
    var videoFolder by remember { mutableStateOf(AutoPilot.getVideoFolder(activity)) }
    var musicFolder by remember { mutableStateOf(AutoPilot.getMusicFolder(activity)) }
    var title by remember { mutableStateOf(AutoPilot.getTitle(activity)) }
    var caption by remember { mutableStateOf(AutoPilot.getCaption(activity)) }
    var hashtags by remember { mutableStateOf(AutoPilot.getHashtags(activity)) }
    var lastStatus by remember { mutableStateOf(AutoPilot.getLastStatus(activity)) }

    // OpenDocumentTree passes null when the user cancels, and then nothing is stored. Read
    // permission is made persistable before the URI string is saved, so the saved folder stays
    // readable after the app restarts.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            activity.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            AutoPilot.setVideoFolder(activity, uri.toString()); videoFolder = uri.toString()
        }
    }
    // Works the same way as the video picker, but the chosen tree is stored as the music folder.
    val musicPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            activity.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            AutoPilot.setMusicFolder(activity, uri.toString()); musicFolder = uri.toString()
        }
    }

    // Refresca el estado periódicamente
    LaunchedEffect(Unit) {
        // The status is written somewhere other than this screen, so it is re-read every 3000 ms.
        // The Unit key starts the loop once, and the loop is cancelled when the screen leaves
        // composition.
        while (true) { lastStatus = AutoPilot.getLastStatus(activity); delay(3000) }
    }

    Column(
        modifier = modifier.padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Piloto automático", style = MaterialTheme.typography.headlineMedium)
        Text("IxmeTo crea y publica reels solo, todo el día: toma tus reels de Instagram/Facebook (o videos libres de Pexels), le pone un trozo de tus canciones y rota los hashtags. Publica en las redes conectadas (YouTube, Instagram, Facebook y TikTok).")

        SourceCard(activity)

        // 1. Carpetas
        Card { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Carpetas (canciones siempre; videos solo con «Carpeta»)", style = MaterialTheme.typography.titleMedium)
            Button(onClick = { videoPicker.launch(null) }) { Text("Elegir la CARPETA DE VIDEOS (mp4/reels)") }
            // If no folder is set, or lastPathSegment returns null, let yields null and the label
            // falls back to "Sin elegir".
            Text(videoFolder?.let { Uri.parse(it).lastPathSegment } ?: "Sin elegir")
            Button(onClick = { musicPicker.launch(null) }) { Text("Elegir la CARPETA DE CANCIONES (mp3)") }
            Text(musicFolder?.let { Uri.parse(it).lastPathSegment } ?: "Sin elegir")
        } }

        // 2. Texto
        Card { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("2. Texto", style = MaterialTheme.typography.titleMedium)
            // Each keystroke updates the local state and saves the value at once, so there is no
            // separate save step; the caption and hashtags fields below do the same.
            OutlinedTextField(title, { title = it; AutoPilot.setTitle(activity, it) }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Título base del reel") })
            OutlinedTextField(caption, { caption = it; AutoPilot.setCaption(activity, it) }, Modifier.fillMaxWidth(), minLines = 3, label = { Text("Texto del reel") })
            OutlinedTextField(hashtags, { hashtags = it; AutoPilot.setHashtags(activity, it) }, Modifier.fillMaxWidth(), minLines = 2, label = { Text("Hashtags (se rotan y se suma el día)") })
        } }

        // 3. Frecuencia
        Card { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("3. Frecuencia", style = MaterialTheme.typography.titleMedium)
            Text("Reels al día: $perDay")
            // A range of 1 to 12 with steps = 10 gives 12 stops, one per integer, and toInt turns
            // for example 5.0f into 5. The count is saved on every drag change, but schedule runs
            // only when the drag ends and only while the pilot is enabled.
            Slider(value = perDay.toFloat(), onValueChange = { perDay = it.toInt(); AutoPilot.setPerDay(activity, perDay) },
                valueRange = 1f..12f, steps = 10, onValueChangeFinished = { if (enabled) AutoPilot.schedule(activity) })
            Text("Recomendado 3–6. Publicar demasiado hace que las redes lo marquen como spam.", style = MaterialTheme.typography.bodySmall)
        } }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Piloto activado"); Spacer(Modifier.weight(1f))
            // The enabled flag is saved before schedule is called, and schedule is called whether
            // the switch is turned on or off.
            Switch(enabled, { enabled = it; AutoPilot.setEnabled(activity, it); AutoPilot.schedule(activity) })
        }

        // runNow is started and a toast is shown. The result text is not updated here; the polling
        // loop shows it within about 3 seconds once AutoPilot records it.
        Button(onClick = { AutoPilot.runNow(activity); Toast.makeText(activity, "Generando reel… mira las notificaciones", Toast.LENGTH_SHORT).show() },
            Modifier.fillMaxWidth()) { Text("Generar y publicar un reel ahora") }

        Card { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Último resultado", style = MaterialTheme.typography.titleMedium)
            Text(lastStatus)
        } }
    }
}
