/*
 * Wraps Compose content in a Material 3 theme that follows the system dark-mode setting, and uses
 * wallpaper-derived dynamic colors where the device supports them.
 */
package com.ixmeto.app.ui

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun IxmeToTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val ctx = LocalContext.current
    // Dynamic schemes exist only from API S onward, so older devices fall back to the default
    // scheme with only a fixed primary color overridden.
    val colors: ColorScheme = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
    else
        if (dark) darkColorScheme(primary = Color(0xFFB69DF8)) else lightColorScheme(primary = Color(0xFF6B2BD9))
    MaterialTheme(colorScheme = colors, content = content)
}

/** Spacings shared by the screens. */
object Space {
    val xs = 4.dp
    val sm = 8.dp
    val md = 16.dp
}
