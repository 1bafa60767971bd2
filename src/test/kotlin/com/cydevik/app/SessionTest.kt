/*
 * Checks sign-in, the saved session, sign-out and token refresh, both through the UI and by
 * calling SessionRepository, DriveRepository and TokenAuthenticator directly against the AppTest
 * server. Short access-token lifetimes set with restartServer let a test outlast a token with
 * Thread.sleep, then see whether the app refreshes the token or drops the session. Net.tokenStore
 * is the shared state that most checks read. server.requestCount shows whether a call reached the
 * server at all.
 */
package com.cydevik.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.cydevik.app.data.DriveRepository
import com.cydevik.app.data.errorMessage
import com.cydevik.app.net.ApiService
import com.cydevik.app.net.Net
import com.cydevik.app.net.RefreshRequest
import com.cydevik.app.net.ServerSettings
import com.cydevik.app.net.TokenAuthenticator
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SessionTest : AppTest() {
    @Test
    fun startOpensLoginAndBlankSubmitSendsNothing() {
        launch()
        waitFor("Sign in to your account")
        rule.onNodeWithText("Cydevik").assertExists()
        rule.onNodeWithText("Login").assertExists()
        rule.onNodeWithText("Password").assertExists()
        type("Login", USER)
        click("Sign in")
        waitFor("Enter login and password")
        // A blank password is rejected on the device, so not a single request reaches the server.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun signInShowsDrivesAndStoresSessionAndWrongPasswordShowsServerMessage() {
        server.createDrive(USER, "Holiday", "pngfs", "", "", false, ByteArray(4))
        launch()
        waitFor("Sign in to your account")
        click("Local (dev)")
        type("Login", USER)
        type("Password", "wrong")
        click("Sign in")
        waitFor("Wrong login or password")
        // Replacing the text, rather than typing into the field, keeps the new password from being
        // appended to the wrong one.
        rule.onNodeWithText("Password").performTextReplacement(PASSWORD)
        click("Sign in")
        waitFor("Holiday")
        rule.onNodeWithText(USER).assertExists()
        assertNotNull(Net.tokenStore.accessToken)
        assertNotNull(Net.tokenStore.refreshToken)
        assertNotNull(Net.tokenStore.sessionId)
        assertEquals(USER, Net.tokenStore.username)
    }

    @Test
    fun storedSessionOpensDrivesAndSignOutRevokesIt() {
        launchSignedIn()
        val refresh = Net.tokenStore.refreshToken!!
        click("Sign out")
        waitFor("Sign in to your account")
        assertFalse(server.isRefreshTokenValid(refresh))
        assertNull(Net.tokenStore.accessToken)
        assertNull(Net.tokenStore.username)
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnce() {
        // Access tokens now last 700 ms. The 900 ms sleep below makes the launch's first request
        // come back 401, so the drive list only appears if the app refreshes the token.
        restartServer(tokenMillis = 700)
        server.createDrive(USER, "Notes", "txtfs", "", "", false, ByteArray(4))
        runBlocking { com.cydevik.app.data.SessionRepository().login(USER, PASSWORD).getOrThrow() }
        val expired = Net.tokenStore.accessToken
        Thread.sleep(900)
        launch()
        waitFor("Notes")
        assertNotEquals(expired, Net.tokenStore.accessToken)
    }

    @Test
    fun driveAddedOrDeletedElsewhereShowsWithoutRefresh() {
        launch()
        type("Login", USER)
        type("Password", PASSWORD)
        click("Sign in")
        waitFor(USER)
        // The server pushes drive changes only to sockets that are already open, so the test waits
        // for the app's one socket.
        until { server.socketsOf(USER) == 1 }
        val drive = server.createDrive(USER, "From laptop", "bmpfs", "", "", false, ByteArray(4))
        waitFor("From laptop")
        server.deleteDrive(USER, drive.id)
        waitGone("From laptop")
    }

    @Test
    fun refusedRefreshClearsTheSession() {
        restartServer(tokenMillis = 500)
        runBlocking { com.cydevik.app.data.SessionRepository().login(USER, PASSWORD).getOrThrow() }
        // Logging off removes the refresh token on the server. Once the 500 ms access token
        // lapses, the refresh is refused and the stored session must be cleared.
        runBlocking { Net.api.logoff(RefreshRequest(Net.tokenStore.refreshToken!!)) }
        Thread.sleep(700)
        val result = runBlocking { DriveRepository().listDrives() }
        assertTrue(result.isFailure)
        assertNull(Net.tokenStore.accessToken)
    }

    @Test
    fun errorTextIsTheServersMsgOrTheStatus() {
        fun failed(code: Int, body: String) =
            Response.error<Unit>(code, body.toResponseBody("application/json".toMediaType()))
        // errorMessage takes the JSON msg field when there is one. A body without that field, or
        // one that is not JSON, gives HTTP followed by the status code.
        assertEquals("Wrong login", failed(401, """{"msg":"Wrong login"}""").errorMessage())
        assertEquals("HTTP 404", failed(404, """{"error":"none"}""").errorMessage())
        assertEquals("HTTP 502", failed(502, "<html>bad gateway</html>").errorMessage())
    }

    @Test
    fun authenticatorGivesUp() {
        val tokens = Net.tokenStore
        val plain = Retrofit.Builder().baseUrl(ServerSettings.Env.DEV.url)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
        val authenticator = TokenAuthenticator(tokens) { plain }
        // Builds a 401 for a request sent with Bearer old. Passing a prior response marks it as a
        // retry.
        fun unauthorized(prior: okhttp3.Response? = null) = okhttp3.Response.Builder()
            .request(Request.Builder().url("http://127.0.0.1/").header("Authorization", "Bearer old").build())
            .protocol(Protocol.HTTP_1_1).code(401).message("Unauthorized").priorResponse(prior).build()
        // No refresh token: nothing to try.
        assertNull(authenticator.authenticate(null, unauthorized()))
        // A retry that was refused again is not retried a second time.
        tokens.saveSession("old", "refresh", "s", null)
        // The session is saved first, so that only the retry rule can make this return null.
        assertNull(authenticator.authenticate(null, unauthorized(unauthorized())))
        // A refresh token that the server refuses ends the session.
        assertNull(authenticator.authenticate(null, unauthorized()))
        assertNull(tokens.refreshToken)
        // A token refreshed meanwhile by another call is used without another refresh.
        tokens.saveSession("new", "refresh", "s", null)
        val requests = server.requestCount
        // The store holds new while the request sent old, so the request is rebuilt with the
        // stored token. The unchanged requestCount shows that no refresh call was made.
        val retried = authenticator.authenticate(null, unauthorized())
        assertEquals("Bearer new", retried?.header("Authorization"))
        assertEquals(requests, server.requestCount)
    }
}
