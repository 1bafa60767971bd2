/*
 * The app's start here. Robolectric (through CydevikRunner) creates CydevikApp and launches
 * MainActivity from the manifest's launcher intent, with "Local (dev)" on the account server
 * stand-in (started here on the port of -Dcydevik.dev.url, with the user demo / demo-password);
 * the first screen is saved as target/start.png.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.cydevik.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cydevik.app.MainActivity
import com.cydevik.app.net.Net
import com.cydevik.app.net.RegisterRequest
import com.cydevik.app.net.ServerSettings
import java.io.File
import java.net.URI
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(CydevikRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = AccountServer()
        // Listens on the DEV URL's port, so the app's DEV requests reach this server.
        server.start(URI(ServerSettings.Env.DEV.url).port)
        try {
            Net.serverSettings.env = ServerSettings.Env.DEV
            runBlocking { Net.api.register(RegisterRequest("demo", "demo@example.com", "demo", "demo-password")) }
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            ActivityScenario.launch<MainActivity>(launch).use { scenario ->
                repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
            println("first screen saved as target/start.png")
        } finally {
            // Frees the port even when a step above throws.
            server.stop()
        }
    }
}
