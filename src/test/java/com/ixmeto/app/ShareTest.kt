/*
 * Drives MainActivity through its Compose test rule to check how an imported video is handed to
 * other apps. The init block registers two packages with Robolectric's package manager before the
 * rule launches the activity, so only YouTube and TikTok count as installed. importVideo fills the
 * form, sets a FileProvider URI on incomingVideo, waits for the first "Siguiente" button and then
 * clears every activity start recorded so far. sent() then takes the next recorded start and
 * checks that it is a readable SEND carrying a copy of the video, so each test calls it once after
 * each click that should open an app.
 */
package com.ixmeto.app

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.test.core.app.ApplicationProvider
import com.ixmeto.app.publish.Platform
import com.ixmeto.app.ui.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.api.ApiStandIn

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class ShareTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * 3000 bytes are written as the source clip. sent() compares the shared file's reported size
     * with bytes.size, so a different length only changes that expected value.
     */
    private val bytes = ByteArray(3000) { (it % 251).toByte() }

    init {
        ApiStandIn.start()
        // YouTube, and TikTok by its second package name.
        for (pkg in listOf(Platform.YOUTUBE.packages[0], Platform.TIKTOK.packages[1]))
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Types the title and caption and imports a video as if shared from another app. */
    private fun importVideo() {
        rule.onNodeWithText("Título").performTextInput("Viaje")
        rule.onNodeWithText("Descripción / caption").performTextInput("Día 1")
        val src = File(app.cacheDir, "clip.mp4").apply { writeBytes(bytes) }
        // The URI is assigned inside runOnUiThread so the change happens on the main thread, as if
        // the activity had just received a share.
        rule.runOnUiThread { rule.activity.incomingVideo.value = FileProvider.getUriForFile(app, "com.ixmeto.app.files", src) }
        // This button text appears only after the import has been handled, and "(1/2)" shows that
        // exactly two installed apps were found.
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText("Siguiente: YouTube Shorts (1/2)").fetchSemanticsNodes().isNotEmpty()
        }
        // Each call removes one recorded start and the loop body is empty, so the loop drains the
        // queue. sent() then sees only the starts caused by the test's own clicks.
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    /** The app just opened: a SEND with the video readable through the FileProvider. */
    private fun sent(): Intent {
        // This is the oldest start not yet read. If it is null, the next line throws.
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, i.action)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = IntentCompat.getParcelableExtra(i, Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf("content", "com.ixmeto.app.files"), listOf(uri.scheme, uri.authority))
        // With a null projection, FileProvider's query returns the display name in column 0 and
        // the size in column 1. The name must end in "_clip.mp4", so the shared file is a
        // separately named copy rather than the cache file written by importVideo.
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertTrue(it.getString(0).endsWith("_clip.mp4"))
            assertEquals(bytes.size.toLong(), it.getLong(1))
        }
        return i
    }

    // Job 7: "Siguiente" opens each installed app in turn with the video and text, then says all are opened.
    @Test fun nextOpensEachInstalledApp() {
        importVideo()
        rule.onNodeWithText("Siguiente: YouTube Shorts (1/2)").performScrollTo().performClick()
        val yt = sent()
        assertEquals(listOf("com.google.android.youtube", "Viaje\n\nDía 1"), listOf(yt.`package`, yt.getStringExtra(Intent.EXTRA_TEXT)))
        rule.onNodeWithText("Siguiente: TikTok (2/2)").performScrollTo().performClick()
        val tt = sent()
        assertEquals(listOf("com.ss.android.ugc.trill", "Día 1"), listOf(tt.`package`, tt.getStringExtra(Intent.EXTRA_TEXT)))
        // After the second of the two installed apps has been opened, the button shows "Todas
        // abiertas" instead of a next target.
        rule.onNodeWithText("Todas abiertas").assertExists()
    }

    // Rules: an app that isn't installed is disabled and never opened; TikTok gets the caption on the clipboard.
    @Test fun missingAppDisabledAndTikTokClipboard() {
        importVideo()
        rule.onNodeWithText("Instagram Reels (no instalada)").performScrollTo().assertIsNotEnabled().performClick()
        assertFalse(rule.activity.isInstalled(Platform.INSTAGRAM))
        // shareTo is called directly with a path this test never writes, and it returns false for
        // the app that is not installed.
        assertFalse(rule.activity.shareTo(Platform.INSTAGRAM, File(app.filesDir, "clip.mp4").path, "Viaje", "Día 1"))
        assertNull(shadowOf(app).nextStartedActivity)
        // Several nodes mention TikTok, so the matcher picks the one that is also enabled, which
        // is its share button.
        rule.onNode(hasText("TikTok") and isEnabled()).performScrollTo().performClick()
        assertEquals("com.ss.android.ugc.trill", sent().`package`)
        // Only the caption, not the title, is placed on the clipboard.
        assertEquals("Día 1", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        rule.onNodeWithText("✓ TikTok").assertExists()
    }
}
