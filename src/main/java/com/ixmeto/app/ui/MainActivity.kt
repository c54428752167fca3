/*
 * The launcher activity. It shows the four tabs (Publicar, Cuentas, Piloto, Estadísticas) inside
 * IxmeToTheme and takes a video shared from another app (an ACTION_SEND of a video type), at launch and
 * while running, into incomingVideo, which PublishScreen imports. isInstalled and shareTo serve
 * the share card through ShareHelper.
 */
package com.ixmeto.app.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.IntentCompat
import com.ixmeto.app.publish.Platform
import com.ixmeto.app.share.ShareHelper
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {
    /** A video shared from another app, until PublishScreen has imported it. */
    val incomingVideo = MutableStateFlow<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        receive(intent)
        // Publishing reports each outcome in a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        setContent {
            IxmeToTheme {
                var tab by rememberSaveable { mutableIntStateOf(0) }
                Scaffold { padding ->
                    Column(Modifier.padding(padding)) {
                        TabRow(selectedTabIndex = tab) {
                            TABS.forEachIndexed { i, label ->
                                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label) })
                            }
                        }
                        when (tab) {
                            0 -> PublishScreen(this@MainActivity)
                            1 -> AccountsScreen(this@MainActivity)
                            2 -> AutoPilotScreen(this@MainActivity)
                            else -> StatsScreen(this@MainActivity)
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receive(intent)
    }

    private fun receive(intent: Intent?) {
        if (intent?.action == Intent.ACTION_SEND && intent.type?.startsWith("video/") == true) {
            incomingVideo.value = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        }
    }

    fun isInstalled(platform: Platform) = ShareHelper.installedPackage(this, platform) != null

    fun shareTo(platform: Platform, videoPath: String, title: String, caption: String) =
        ShareHelper.share(this, platform, File(videoPath), "$title\n\n$caption".trim())

    private companion object {
        val TABS = listOf("Publicar", "Cuentas", "Piloto", "Estadísticas")
    }
}
