/*
 * Exercises the autopilot both through the Piloto tab and by running AutoPilotWorker directly.
 * Device-side inputs are faked: Folders serves document trees from an in-memory map,
 * ShadowMediaExtractor gets one track per file so the worker can mix them, and connectMeta
 * connects Instagram and Facebook through the Facebook OAuth redirect. Tests read the results from
 * AutoPilot.getLastStatus, from WorkManager's work infos, and from the PublishWorker specs in its
 * database. Every tree call writes into the same provider, so a later call with the same folder id
 * replaces that folder's file list.
 */
package com.ixmeto.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestListenableWorkerBuilder
import com.ixmeto.app.auth.MetaAuth
import com.ixmeto.app.net.Http
import com.ixmeto.app.publish.AutoPilot
import com.ixmeto.app.publish.AutoPilotWorker
import com.ixmeto.app.publish.PublishWorker
import com.ixmeto.app.ui.MainActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import stubs.api.ApiStandIn

/**
 * The authority the Folders provider is registered under; every tree and document Uri in these
 * tests is built on it.
 */
private const val AUTH = "com.ixmeto.test.docs"
private const val AAC = MediaFormat.MIMETYPE_AUDIO_AAC
private const val AVC = MediaFormat.MIMETYPE_VIDEO_AVC
/**
 * DownloadedClips reads downloaded clips as this Uri, so its track must be registered before the
 * worker reads a download.
 */
private val CLIP = Uri.parse("content://$AUTH/clip.mp4")

/** Autopilot (jobs 12–13): Piloto tab settings and schedule, AutoPilotWorker's run to PublishWorker.enqueue. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class AutoPilotTest {
    // Declared before the other properties, so it runs before the rule and WorkManager are set up.
    init { ApiStandIn.start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<IxmeToApp>()
    // Taken once per test instance. The runner resets WorkManager's singleton before each test, so
    // this is the current test's instance.
    private val wm = WorkManager.getInstance(app)
    // Built and registered under AUTH, so resolver queries for these tree Uris reach it. The
    // instance is kept so tree can fill its files map.
    private val folders = Robolectric.buildContentProvider(Folders::class.java).create(ProviderInfo().apply { authority = AUTH }).get()

    /** Registers folder [dir] holding [files] (name to its track's MIME type); returns its tree Uri. */
    private fun tree(dir: String, vararg files: Pair<String, String>): Uri {
        // The folder's document id is dir, and each child's id is dir/name, the form Folders
        // builds for children.
        folders.files[dir] = files.map { it.first }
        val tree = DocumentsContract.buildTreeDocumentUri(AUTH, dir)
        // Each file's track is keyed by its document Uri inside the tree, the Uri a reader of that
        // child would open.
        for ((name, mime) in files) track(DocumentsContract.buildDocumentUriUsingTree(tree, "$dir/$name"), mime)
        return tree
    }

    /** One track of [mime]: 3000 bytes of video or 1000 of audio, 40 s long. */
    private fun track(uri: Uri, mime: String) = ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null),
        MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime); setLong(MediaFormat.KEY_DURATION, 40_000_000L) },
        ByteArray(if (mime.startsWith("video/")) 3000 else 1000) { it.toByte() })

    /** Facebook login's token from the stand-in, then the app's MetaAuth.loadPages: Instagram and Facebook connected. */
    private fun connectMeta() = runBlocking {
        // The dialog answers with a redirect whose fragment holds access_token.
        val url = "https://www.facebook.com/v21.0/dialog/oauth?client_id=t&redirect_uri=fbconnect://success&response_type=token"
        val location = Http.client.newBuilder().followRedirects(false).build()
            .newCall(Request.Builder().url(url).build()).execute().use { it.header("Location")!! }
        // Replacing # with ? turns the fragment into a query, so getQueryParameter can read the
        // token.
        MetaAuth.loadPages(app, Uri.parse(location.replace('#', '?')).getQueryParameter("access_token")!!)
    }

    // Calls doWork directly outside WorkManager, so the network constraint doesn't apply. Returns
    // the status line the pass left behind.
    private fun run(): String {
        runBlocking { TestListenableWorkerBuilder<AutoPilotWorker>(app).build().doWork() }
        return AutoPilot.getLastStatus(app)
    }

    // Returns the first non-null value of what within 20 s of wall time, draining the main looper
    // between polls.
    private fun <T> await(what: () -> T?): T {
        val end = System.nanoTime() + 20_000_000_000
        while (System.nanoTime() < end) { what()?.let { return it }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    /** Clicks a folder button and answers the document-tree picker with [tree]. */
    private fun pick(button: String, tree: Uri) {
        rule.onNodeWithText(button).performScrollTo().performClick()
        val shadow = shadowOf(rule.activity)
        // Answers the tree picker that the click started, with the tree Uri as the result's data.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
        rule.waitForIdle()
    }

    // Job 13: with both folders and Meta connected, "Generar y publicar" remixes the clip with the song,
    // enqueues its publish (caption with the song's link and the user's hashtags) to Instagram and
    // Facebook, and the screen shows it.
    @Test fun runNowPublishesRemixToConnectedNetworks() {
        // Robolectric's default network isn't validated; the runs' CONNECTED constraint needs it.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the internet and validated capabilities.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        connectMeta()
        rule.onNodeWithText("Piloto").performClick()
        pick("Elegir la CARPETA DE CANCIONES (mp3)", tree("music", "Tell_Me_Party.m4a" to AAC))
        pick("Elegir la CARPETA DE VIDEOS (mp4/reels)", tree("videos", "clip.mp4" to AVC))
        // Chooses the phone folder as the clip source.
        rule.onNodeWithText("Carpeta del teléfono").performClick()
        rule.onNodeWithText("Hashtags", substring = true).performScrollTo().performTextReplacement("#valpo #atardecer")
        rule.onNodeWithText("Generar y publicar un reel ahora").performScrollTo().performClick()
        // Waits for the single job tagged with AutoPilotWorker's class name to finish. The publish
        // jobs it enqueued are read afterwards.
        await { wm.getWorkInfosByTag(AutoPilotWorker::class.java.name).get().singleOrNull()?.takeIf { it.state.isFinished } }

        // Reads every WorkSpec from WorkManager's database on Dispatchers.IO and keeps the inputs
        // of PublishWorker specs.
        val dao = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        val publishes = runBlocking(Dispatchers.IO) { dao.getAllWorkSpecIds().mapNotNull { dao.getWorkSpec(it) } }
            .filter { it.workerClassName == PublishWorker::class.java.name }.map { it.input }
        // One publish per connected network.
        assertEquals(setOf("INSTAGRAM", "FACEBOOK"), publishes.map { it.getString(PublishWorker.KEY_PLATFORM) }.toSet())
        val input = publishes.first()
        val file = File(input.getString(PublishWorker.KEY_FILE)!!)
        assertTrue(file.name.startsWith("autopilot_"))
        // 4000 bytes: 3000 from the video track plus 1000 from the song, as set up in track.
        assertEquals(4000L, file.length()) // the video's and the song's samples
        assertEquals("MARA SOL", input.getString(PublishWorker.KEY_TITLE))
        val caption = input.getString(PublishWorker.KEY_CAPTION)!!
        assertTrue(caption, caption.contains("🎵 Tell Me Party — VELA SONORA\n🎧 https://links.example/song-06\n"))
        // The hashtag order isn't fixed, so either order passes.
        assertTrue(caption, caption.endsWith("\n\n#valpo #atardecer") || caption.endsWith("\n\n#atardecer #valpo"))

        // Moves the Compose clock 3.1 s forward before looking for the status text.
        rule.mainClock.advanceTimeBy(3_100)
        rule.onNodeWithText("reel enviado a Instagram Reels, Facebook Reels (clip.mp4 + Tell_Me_Party.m4a)", substring = true)
            .assertExists()
        // Waits for each network's publish job to finish, so none is still running when the test
        // ends.
        for (p in listOf("INSTAGRAM", "FACEBOOK"))
            await { wm.getWorkInfosByTag(PublishWorker.TAG_PLATFORM + p).get().singleOrNull()?.takeIf { it.state.isFinished } }
    }

    // Job 12: the switch schedules the unique periodic work at 1440/perDay minutes, the slider reschedules it, off cancels it.
    @Test fun switchAndSliderScheduleThePeriodicRun() {
        rule.onNodeWithText("Piloto").performClick()
        // The switch is found by its Switch role rather than by text.
        val switch = rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))
        // Repeat interval, in minutes, of each enqueued run of the unique work "autopilot". Only
        // ENQUEUED runs count, so a cancelled run drops out.
        fun minutes() = wm.getWorkInfosForUniqueWork("autopilot").get().filter { it.state == WorkInfo.State.ENQUEUED }
            .map { it.periodicityInfo!!.repeatIntervalMillis / 60_000 }
        switch.performScrollTo().performClick()
        // Turning the switch on schedules 480 minutes, which is 1440/3.
        assertEquals(listOf(480L), minutes())
        // Setting the slider to 6 gives 1440/6 = 240 minutes. The unique work still holds one run.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
        assertEquals(listOf(240L), minutes())
        switch.performClick()
        assertEquals(listOf<Long>(), minutes())
    }

    // A run stops at the first missing input and says why: songs, Pexels key, Pexels results, AAC song, networks.
    @Test fun runStopsWithStatusAtFirstMissingInput() {
        // With nothing configured, the song-folder check fails first.
        assertEquals("Falta elegir la carpeta de canciones (.m4a)", run())
        AutoPilot.setMusicFolder(app, tree("music", "Tell_Me.m4a" to AAC).toString())
        AutoPilot.setSource(app, "pexels")
        // The Pexels source is chosen, but no key is set.
        assertEquals("Falta la clave API de Pexels", run())
        AutoPilot.setPexelsKey(app, "pexels-standin-key-0001")
        AutoPilot.setPexelsQuery(app, "volcano")
        // A key and a query are set, and the query returns no videos.
        assertEquals("Pexels no devolvió videos", run())
        AutoPilot.setSource(app, "folder")
        AutoPilot.setVideoFolder(app, tree("videos", "clip.mp4" to AVC).toString())
        // Songs and clip folder are set, but Meta isn't connected.
        assertEquals("No hay redes conectadas", run())
        // An MPEG song fails at the mix, which comes before the network check, so this status
        // replaces the no-networks one.
        AutoPilot.setMusicFolder(app, tree("mp3", "Tell_Me.m4a" to MediaFormat.MIMETYPE_AUDIO_MPEG).toString())
        assertEquals("No pude mezclar clip.mp4 + Tell_Me.m4a: la canción debe ser AAC (.m4a)", run())
    }

    // The Pexels and own-videos sources download a clip and reach the publish like the folder does.
    @Test @Config(shadows = [AutoPilotTest.DownloadedClips::class])
    fun pexelsAndOwnVideosArePublished() {
        // Connects Meta first, so both runs get as far as publishing.
        connectMeta()
        AutoPilot.setMusicFolder(app, tree("music", "Tell_Me.m4a" to AAC).toString())
        // Registers CLIP's track, which DownloadedClips serves for every downloaded clip.
        track(CLIP, AVC)
        AutoPilot.setSource(app, "pexels")
        AutoPilot.setPexelsKey(app, "pexels-standin-key-0001")
        AutoPilot.setPexelsQuery(app, "city")
        // endsWith leaves the start of the status free.
        assertTrue(run().endsWith("reel enviado a Instagram Reels, Facebook Reels (Pexels + Tell_Me.m4a)"))
        AutoPilot.setSource(app, "own")
        assertTrue(run().endsWith("reel enviado a Instagram Reels, Facebook Reels (mi reel + Tell_Me.m4a)"))
    }

    /**
     * Folders as document trees: [files] maps a folder id to its file names. A plain provider of the documents
     * contract, since Robolectric's resolver calls the five-argument query that DocumentsProvider makes final and throwing.
     */
    class Folders : ContentProvider() {
        /**
         * Maps a folder id to its file names; tree fills it.
         */
        val files = HashMap<String, List<String>>()
        override fun onCreate() = true
        /**
         * A Uri ending in children lists a dir/name id for each file in that folder, or no rows
         * for an unknown folder. Any other Uri gives a single row for its own document id.
         */
        override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, order: String?): Cursor {
            val id = DocumentsContract.getDocumentId(uri)
            val ids = if (uri.lastPathSegment == "children") files[id].orEmpty().map { "$id/$it" } else listOf(id)
            // With no projection, the columns are document id and display name. The display name
            // is the text after the first slash, or the whole id when it has none. Every other
            // column gets the id.
            return MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).apply {
                for (i in ids) addRow(columnNames.map { if (it == Document.COLUMN_DISPLAY_NAME) i.substringAfter('/') else i })
            }
        }
        /**
         * Only queries are answered; the other operations return null or 0 and change nothing.
         */
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
    }

    /** Clips the worker downloads are named by the time of the run, so they read as [CLIP]'s tracks. */
    @Implements(MediaExtractor::class)
    class DownloadedClips : ShadowMediaExtractor() {
        /**
         * Passes any Uri whose last segment starts with src_ on as CLIP, and every other Uri
         * unchanged.
         */
        @Implementation
        override fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) =
            super.setDataSource(context, if (uri.lastPathSegment!!.startsWith("src_")) CLIP else uri, headers)
    }
}
