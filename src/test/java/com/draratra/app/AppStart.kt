/*
 * Launches MainActivity once under Robolectric with native graphics. It starts from the cleared
 * state that TestSupport.reset leaves, waits for the UI to settle, prints every text on the first
 * screen and writes a PNG of the root node.
 */
package com.draratra.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): launches MainActivity in Robolectric against the stand-in API
 * server, prints what the first screen shows and saves a screenshot to target/first-screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = appComposeRule()

    @Test fun launch() {
        TestSupport.reset()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println("== The first screen shows:")
            // An empty substring matches every node that has text, so this lists all visible
            // strings. One node can hold several text entries.
            compose.onAllNodesWithText("", substring = true).fetchSemanticsNodes().forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            }
            // A relative path, resolved against the process's working directory.
            val shot = File("target/first-screen.png")
            shot.outputStream().use {
                compose.onNode(isRoot()).captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("== Screenshot: ${shot.absolutePath}")
        }
    }
}
