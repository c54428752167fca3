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

/**
 * Declared on ColumnScope, so it can only be called inside a Column; it keeps no state, so edits
 * persist only as long as the caller's holders do.
 */
@Composable
private fun ColumnScope.PublishCardContent(
    titleDelegate: MutableState<String>,
    captionDelegate: MutableState<String>,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("2. Texto", fontWeight = FontWeight.SemiBold)
        // take(100) truncates rather than rejects, so pasting 150 characters keeps the first 100.
        OutlinedTextField(
            value = titleDelegate.value,
            onValueChange = { titleDelegate.value = it.take(100) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Título") },
            singleLine = true,
        )
        // The counter reads the stored value, so after a 2,500-character paste it shows 2200 /
        // 2200.
        OutlinedTextField(
            value = captionDelegate.value,
            onValueChange = { captionDelegate.value = it.take(2_200) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Descripción / caption") },
            supportingText = { Text("${captionDelegate.value.length} / 2200") },
            minLines = 4,
        )
    }
}
