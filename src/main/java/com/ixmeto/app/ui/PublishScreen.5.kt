/*
 * Shows the progress of preparing a post, then hands the finished video and its caption to each
 * installed platform app. ProgressCard draws either an indeterminate bar or a percentage bar, plus
 * a link to the result when there is one. ShareCard keeps the set of already opened platforms as a
 * comma-separated string in saveable state keyed by the video path, so a different video starts a
 * fresh set. The chained Siguiente button and the per-platform buttons both go through open(),
 * which adds a platform to that set only when ShareHelper.share returns true.
 */
package com.ixmeto.app.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixmeto.app.publish.Platform
import com.ixmeto.app.share.ShareHelper
import java.io.File

/**
 * The bar's fraction is pct divided by 100, so pct 45 gives 0.45 and the label "45 %". When
 * indeterminate is true, the bar animates with no fraction and the percentage label is hidden.
 */
@Composable
private fun ProgressCard(activity: MainActivity, pct: Int, indeterminate: Boolean, message: String, result: String?) {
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
