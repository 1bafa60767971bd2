package com.cydevik.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as it starts here, with the account server stand-in on the dev address and one user. */
@RunWith(CydevikRunner::class)
@Config(qualifiers = "w411dp-h891dp")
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
        if (::scenario.isInitialized) scenario.close()
        Net.ws.disconnect()
        OpenDriveHolder.close()
        server.stop()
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

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 15_000) = rule.waitUntil(timeout) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitGone(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    fun click(text: String) = rule.onNodeWithText(text).performClick()

    fun type(label: String, value: String) = rule.onNodeWithText(label).performTextInput(value)

    fun file(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    /** Answers the picker that the app started last, as Android would with the user's choice. */
    fun answerPicker(uri: Uri) = scenario.onActivity { activity ->
        val shadow = shadowOf(activity)
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    companion object {
        const val USER = "ann"
        const val PASSWORD = "ann-secret"
    }
}
