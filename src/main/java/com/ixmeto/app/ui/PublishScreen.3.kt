/*
 * Renders a column-scoped composable driven by two MutableState holders that the caller owns.
 * importing gates the picker button and the spinner, and videoPath switches the button label and
 * feeds the file info line. Nothing here writes either state, so the launcher's result handling
 * must set them.
 */
package com.ixmeto.app.ui

import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File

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
