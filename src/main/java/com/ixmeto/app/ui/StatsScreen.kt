/*
 * Shows the history of published posts with per-post views, likes and comments. The list is read
 * from History into Compose state, and the summary counts, filter chips and card list are all
 * derived from it on every recomposition. Stats come from loadStats, which fills a map keyed by
 * post link; each HistoryCard looks up its own entry in that map. The map is filled once when the
 * screen enters composition and again after each refresh. Every load merges into the previous map
 * rather than replacing it.
 */
package com.ixmeto.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixmeto.app.data.History
import com.ixmeto.app.data.HistoryItem
import com.ixmeto.app.data.Stats
import com.ixmeto.app.data.StatsFetcher
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Screen de Estadisticas: historial de todo lo publicado con
 * vistas/likes/comentarios por post (Instagram y Facebook).
 */
@Composable
fun StatsScreen(activity: MainActivity, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Read once on first composition; later History entries only show up after the refresh button
    // reassigns this.
    var items by remember { mutableStateOf(History.all(activity)) }
    // Keyed by HistoryItem.link, the same key HistoryCard uses for its lookup.
    var statsMap by remember { mutableStateOf<Map<String, Stats>>(emptyMap()) }
    var selectedFilter by remember { mutableStateOf("Todas") }
    // Apart from "Todas" and "Errores", a label selects items whose platform equals the label
    // uppercased, e.g. "TikTok" becomes "TIKTOK".
    val filters = listOf("Todas", "Instagram", "Facebook", "YouTube", "TikTok", "VK", "Errores")
    
    val scope = rememberCoroutineScope()

    // Cargar stats en segundo plano
    LaunchedEffect(Unit) {
        // The Unit key runs this once per entry into composition; passing the current map keeps
        // any stats already loaded.
        statsMap = loadStats(context, items, statsMap)
    }

    Column(modifier = modifier.fillMaxSize().padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Publicaciones", style = MaterialTheme.typography.headlineMedium)
            // Items is reassigned before the coroutine starts, so loadStats receives the reloaded
            // list.
            IconButton(onClick = { 
                items = History.all(activity)
                scope.launch {
                    statsMap = loadStats(context, items, statsMap)
                }
            }) {
                Icon(Icons.Default.Refresh, contentDescription = "Actualizar")
            }
        }
        
        // Resumen
        val okItems = items.filter { it.ok }
        // Only successful items are counted. VK has no count of its own here, so with 3 Instagram
        // and 1 VK item the line reads Total: 4, Instagram: 3.
        val total = okItems.size
        val ig = okItems.count { it.platform == "INSTAGRAM" }
        val fb = okItems.count { it.platform == "FACEBOOK" }
        val yt = okItems.count { it.platform == "YOUTUBE" }
        val tt = okItems.count { it.platform == "TIKTOK" }
        Text(
            "Total: $total · Instagram: $ig · Facebook: $fb · YouTube: $yt · TikTok: $tt",
            modifier = Modifier.padding(vertical = 8.dp),
            style = MaterialTheme.typography.bodyMedium
        )
        
        // Filtros
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Selecting a chip only changes selectedFilter; the filtered list below is recomputed
            // from it on recomposition.
            for (filter in filters) {
                val isSelected = selectedFilter == filter
                FilterChip(
                    selected = isSelected,
                    onClick = { selectedFilter = filter },
                    label = { Text(filter) }
                )
            }
        }

        // Filtrar items
        val filteredItems = when (selectedFilter) {
            "Todas" -> items
            "Errores" -> items.filter { !it.ok }
            else -> items.filter { it.platform == selectedFilter.uppercase() }
        }

        // Lista
        if (filteredItems.isEmpty()) {
            // Also shown when history has entries but none match the selected filter.
            Text(
                "Aún no hay publicaciones. Lo que publiques tú o el piloto aparecerá aquí.",
                modifier = Modifier.fillMaxWidth().padding(top = 32.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Stats is null until a fetch returns data for this item's link.
                items(filteredItems) { item ->
                    HistoryCard(item, statsMap[item.link])
                }
            }
        }
    }
}

@Composable
private fun HistoryCard(item: HistoryItem, stats: Stats?) {
    val ctx = LocalContext.current
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            // item.time is read as epoch milliseconds and formatted in the device locale.
            val date = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(item.time))
            // Platforms that are not listed here are shown exactly as stored.
            val platformName = when(item.platform) {
                "INSTAGRAM" -> "Instagram"
                "FACEBOOK" -> "Facebook"
                "YOUTUBE" -> "YouTube"
                "TIKTOK" -> "TikTok"
                "VK" -> "VK"
                else -> item.platform
            }
            Text(
                "$platformName · $date",
                style = MaterialTheme.typography.labelMedium
            )
            
            Text(
                item.title,
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            
            if (item.ok) {
                if (stats != null) {
                    // Each metric may be missing on its own and shows a dash in that case.
                    val views = stats.views?.toString() ?: "—"
                    val likes = stats.likes?.toString() ?: "—"
                    val comments = stats.comments?.toString() ?: "—"
                    Text(
                        "👁 $views  ❤ $likes  💬 $comments",
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                
                // Links that do not start with "http" get no button; this covers both http and
                // https URLs.
                if (item.link.startsWith("http")) {
                    TextButton(
                        onClick = {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.link))
                            try {
                                // Exceptions are swallowed, for example when no installed app can
                                // handle the URI, so the tap simply does nothing.
                                ctx.startActivity(intent)
                            } catch (e: Exception) {
                                // Ignore
                            }
                        },
                        modifier = Modifier.padding(top = 8.dp)
                    ) {
                        Text("Abrir")
                    }
                }
            } else {
                // Failed posts show only their error text, with no stats and no open button.
                Text(
                    item.error,
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Builds a new map from currentMap. Instagram stats are added in one call, then Facebook stats are
 * fetched one item at a time in list order.
 */
private suspend fun loadStats(
    context: Context,
    items: List<HistoryItem>,
    currentMap: Map<String, Stats>
): Map<String, Stats> {
    // Works on a copy so the caller's state map is never mutated; the returned new instance is
    // what triggers recomposition.
    val newMap = currentMap.toMutableMap()
    
    // IG
    val igStats = StatsFetcher.instagram(context)
    // The Instagram result does not depend on items, and its keys overwrite any earlier entries
    // with the same link.
    newMap.putAll(igStats)
    
    // FB
    items.filter { it.platform == "FACEBOOK" }.forEach { item ->
        val stats = StatsFetcher.facebook(context, item.link)
        // A null result leaves the entry from an earlier load in place.
        if (stats != null) {
            newMap[item.link] = stats
        }
    }
    
    return newMap
}
