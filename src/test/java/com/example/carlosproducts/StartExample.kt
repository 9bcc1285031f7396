package com.example.carlosproducts

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.carlosproducts.schedule.ImageSyncWorker
import com.example.carlosproducts.schedule.MasterSyncWorker
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start example (see README), not part of the test run: does the device's part. Starts the app
 * from its manifest against the stub server, logs in with -Dnif, reports the network up, waits for the
 * sync and the images, taps each text
 * of -Dtaps (comma-separated; the first node showing it), and after each step prints the texts on the screen and saves a PNG
 * of it under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var activity: MainActivity
    private var step = 0

    @Test
    fun run() {
        val app: CarlosProductsApp = ApplicationProvider.getApplicationContext()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, app.workManagerConfiguration)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        show("start")
        System.getProperty("nif")?.let { nif ->
            compose.onNodeWithText("NIF").performTextInput(nif)
            compose.onNodeWithText("Entrar").performClick()
            networkUp(app)
            compose.waitUntil(30_000) { texts().none { it == "Sin cliente seleccionado" } }
            networkUp(app)
            compose.waitUntil(30_000) { WorkManager.getInstance(app).getWorkInfosByTag(ImageSyncWorker::class.java.name).get().all { it.state.isFinished } }
            show("login $nif, synced, images: ${File(app.filesDir, "images").list()?.size}")
        }
        System.getProperty("taps").orEmpty().split(',').filter { it.isNotBlank() }.forEach { text ->
            compose.onAllNodesWithText(text).onFirst().performClick()
            Thread.sleep(300) // as a person would, gives the database a moment before the next tap
            compose.waitForIdle()
            show("tap $text")
        }
    }

    /** The device reports its network up: the sync and image works waiting for it run. */
    private fun networkUp(app: CarlosProductsApp) = listOf(MasterSyncWorker::class.java, ImageSyncWorker::class.java)
        .flatMap { WorkManager.getInstance(app).getWorkInfosByTag(it.name).get() }
        .filter { !it.state.isFinished }
        .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }

    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    private fun show(what: String) {
        val png = File("target/example-${++step}.png")
        png.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $what ($png): ${texts().joinToString(" | ")}")
    }
}
