/*
 * Builds the publishing controls: an account picker for one platform, and a card that hands the
 * chosen video, title and caption to installed platform apps. AccountSwitcher reads the account
 * list and active id through AccountChoices and writes the new choice back with select. ShareCard
 * keeps the set of apps already opened in this batch as a comma-separated string in Compose state.
 * Each open goes through activity.shareTo and then adds that platform to the string, which moves
 * the main button on to the next unopened installed app.
 */
package com.ixmeto.app.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ixmeto.app.data.AccountChoices
import com.ixmeto.app.publish.Platform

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
private fun ShareCard(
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
