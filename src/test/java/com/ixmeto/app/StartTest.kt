/*
 * Launches MainActivity with native graphics so that drawing the window produces real pixels. It
 * checks that startup left exactly one "update-check" unique work and that each of the four tabs
 * shows its heading. After each tab it writes a PNG of the screen.
 */
package com.ixmeto.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.ixmeto.app.ui.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.api.ApiStandIn

/** The start: IxmeToApp and MainActivity come up, each tab opens and shows its heading. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartTest {
    /**
     * Called at construction, so it runs before the rule launches the activity.
     */
    init { ApiStandIn.start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun tabsShowTheirScreens() {
        val app = ApplicationProvider.getApplicationContext<IxmeToApp>()
        // IxmeToApp.onCreate scheduled the update check on the WorkManager that startup initialised.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("update-check").get().size)
        for ((tab, heading) in listOf("Publicar" to "Publica tu reel", "Cuentas" to "Cuentas",
            "Piloto" to "Piloto automático", "Estadísticas" to "Publicaciones")) {
            // A label can match more than one node; for example "Cuentas" is both a tab and a
            // heading. The first match is clicked.
            rule.onAllNodesWithText(tab)[0].performClick()
            rule.waitForIdle()
            // The message passed to assert is the missing heading, so a failure names the screen
            // that did not appear.
            rule.onAllNodesWithText(heading).fetchSemanticsNodes().let { assert(it.isNotEmpty()) { heading } }
            screenshot(tab)
        }
        // This runs after the last tab, Estadísticas, is open, so the button text must not appear
        // on that screen.
        rule.onNodeWithText("Generar y publicar un reel ahora").assertDoesNotExist()
    }

    /** Writes what the screen shows to target/screens/<tab>.png. */
    private fun screenshot(tab: String) {
        val view = rule.activity.window.decorView
        // The bitmap is sized to the decor view. Drawing into it produces actual pixels only
        // because the class uses GraphicsMode NATIVE.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        // PNG is lossless, so the quality argument 100 has no effect. The path is relative to the
        // test's working directory.
        File("target/screens/$tab.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
