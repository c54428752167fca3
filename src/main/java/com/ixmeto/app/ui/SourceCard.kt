/*
 * Renders a settings card where the user picks where videos come from: their own Instagram and
 * Facebook reels, royalty-free Pexels videos, or a phone folder. For the Pexels option it also
 * shows fields for an API key and a search query. Each value is read once from AutoPilot into
 * local Compose state. Every change then updates that state and writes straight through to
 * AutoPilot, so there is no separate save step. The three sources are the literal strings "own",
 * "pexels" and "folder", compared directly throughout.
 */
package com.ixmeto.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixmeto.app.publish.AutoPilot

@Composable
fun SourceCard(activity: MainActivity) {
    // remember reads AutoPilot only on first composition, so a source changed elsewhere while the
    // card stays composed is not reflected here.
    var source by remember { mutableStateOf(AutoPilot.getSource(activity)) }
    var pexelsKey by remember { mutableStateOf(AutoPilot.getPexelsKey(activity)) }
    var pexelsQuery by remember { mutableStateOf(AutoPilot.getPexelsQuery(activity)) }

    Card(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Origen de los videos", style = MaterialTheme.typography.titleMedium)

            // toggleable makes the whole row tappable; its onValueChange ignores the boolean and
            // always selects "own", so tapping a row that is already selected keeps it selected
            // instead of clearing it.
            Row(Modifier.fillMaxWidth().toggleable(
                value = source == "own", onValueChange = { source = "own"; AutoPilot.setSource(activity, "own") },
            ), verticalAlignment = Alignment.CenterVertically) {
                // Repeats the row's action so tapping the circle or the label gives the same
                // result, keeping state and AutoPilot in step.
                RadioButton(selected = source == "own", onClick = { source = "own"; AutoPilot.setSource(activity, "own") })
                Spacer(Modifier.width(8.dp))
                Text("Mis redes (descarga mis reels de Instagram y Facebook)", style = MaterialTheme.typography.bodyMedium)
            }

            Row(Modifier.fillMaxWidth().toggleable(
                value = source == "pexels", onValueChange = { source = "pexels"; AutoPilot.setSource(activity, "pexels") },
            ), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = source == "pexels", onClick = { source = "pexels"; AutoPilot.setSource(activity, "pexels") })
                Spacer(Modifier.width(8.dp))
                Text("Videos virales libres de derechos (Pexels)", style = MaterialTheme.typography.bodyMedium)
            }

            Row(Modifier.fillMaxWidth().toggleable(
                value = source == "folder", onValueChange = { source = "folder"; AutoPilot.setSource(activity, "folder") },
            ), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = source == "folder", onClick = { source = "folder"; AutoPilot.setSource(activity, "folder") })
                Spacer(Modifier.width(8.dp))
                Text("Carpeta del teléfono", style = MaterialTheme.typography.bodyMedium)
            }

            // The key and query fields exist only while "pexels" is selected; switching away hides
            // them, but the values already written to AutoPilot stay stored.
            if (source == "pexels") {
                OutlinedTextField(
                    value = pexelsKey, onValueChange = { pexelsKey = it; AutoPilot.setPexelsKey(activity, it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Clave API de Pexels") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = pexelsQuery, onValueChange = { pexelsQuery = it; AutoPilot.setPexelsQuery(activity, it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Búsqueda en Pexels") },
                    singleLine = true,
                )
            }
        }
    }
}
