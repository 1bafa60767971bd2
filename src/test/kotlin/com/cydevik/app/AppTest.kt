package com.cydevik.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cydevik.app.data.OpenDriveHolder
import com.cydevik.app.data.SessionRepository
import com.cydevik.app.net.Net
import com.cydevik.app.net.ServerSettings
import com.cydevik.stubs.AccountServer
import com.cydevik.stubs.CydevikRunner
import java.io.File
import java.net.URI
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as it starts here, with the account server stand-in on the dev address and one user. */
@RunWith(CydevikRunner::class)
// Dialogs wider than the platform's preferred dialog width (320dp) never settle under Robolectric.
@Config(qualifiers = "w320dp-h1000dp")
abstract class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    var server = AccountServer()
    lateinit var scenario: ActivityScenario<MainActivity>
    val app: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() = restartServer(60_000)

    @After
    fun stopAll() {
        try {
            // Lets drive work still under way finish while the app runs, so no later test waits on its lock.
            if (::scenario.isInitialized) {
                until { runCatching { runBlocking { withTimeout(50) { OpenDriveHolder.use { } } } }.exceptionOrNull() !is TimeoutCancellationException }
                scenario.close()
            }
            Net.ws.disconnect()
            runBlocking { OpenDriveHolder.close() }
        } finally {
            server.stop()
        }
    }

    fun restartServer(tokenMillis: Long) {
        runCatching { server.stop() }
        server = AccountServer(tokenMillis)
        server.start(URI(ServerSettings.Env.DEV.url).port)
        server.register(USER, PASSWORD)
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** A stored session, as a sign-in leaves it, then the app. */
    fun launchSignedIn() {
        runBlocking { SessionRepository().login(USER, PASSWORD).getOrThrow() }
        launch()
        waitFor(USER)
    }

    /** Waits, running the app's main thread, until [condition] holds. */
    fun until(condition: () -> Boolean) = rule.waitUntil(15_000) {
        rule.waitForIdle()
        condition()
    }

    fun waitFor(text: String, substring: Boolean = false) =
        until { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    fun waitGone(text: String) = until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Sets a field's text the way an input method does, without focusing it. */
    fun type(label: String, value: String) = rule.onNodeWithText(label).performSemanticsAction(SemanticsActions.SetText) {
        it(AnnotatedString(value))
    }

    fun file(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    /** Answers the picker that the app started last, as Android would with the user's choice. */
    fun answerPicker(uri: Uri) = scenario.onActivity { activity ->
        val shadow = shadowOf(activity)
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    fun clickIcon(name: String, index: Int = 0) = rule.onAllNodesWithContentDescription(name)[index].performClick()

    fun waitForIcon(name: String) = until { rule.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty() }

    /** A new drive through the app's own create dialog: generated, with its own password. */
    fun createDrive(local: Boolean, name: String, password: String): Uri? {
        clickIcon("add", if (local) 1 else 0)
        type("Drive name", name)
        if (!local) rule.onNode(isToggleable()).performClick()
        type("Drive password", password)
        click("Create")
        val uri = if (local) file("$name.png", ByteArray(0)).also { answerPicker(it) } else null
        waitFor(name)
        return uri
    }

    /** Taps a listed drive and gives its password; the browser opens. */
    fun openDrive(name: String, password: String, local: Boolean = false) {
        click(name)
        type("Drive password", password)
        click(if (local) "Sign in" else "Open")
        waitForIcon("add-folder")
    }

    companion object {
        fun wav(size: Int = 4096) = "RIFF".toByteArray() + ByteArray(4) + "WAVE".toByteArray() + ByteArray(size)

        const val USER = "ann"
        const val PASSWORD = "ann-secret"
    }
}
