/*
 * Wraps login and logout around the shared Net API, token store and socket. login runs on the IO
 * dispatcher and turns an unsuccessful response or missing body into a failed Result. Only on
 * success does it save tokens, username and password and connect the socket. logout disconnects,
 * attempts server logoff while ignoring failure, then clears local secrets.
 */
package com.cydevik.app.data

import com.cydevik.app.net.Drive
import com.cydevik.app.net.LoginRequest
import com.cydevik.app.net.Net
import com.cydevik.app.net.RefreshRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Auth and session lifecycle. */
class SessionRepository(private val net: Net = Net) {

    val isLoggedIn: Boolean get() = net.tokenStore.isLoggedIn
    val username: String? get() = net.tokenStore.username
    val accountPassword: String? get() = AccountSecrets.password

    /** Logs in, persists the session, connects the socket, and returns the available drives. */
    suspend fun login(login: String, password: String): Result<List<Drive>> =
        withContext(Dispatchers.IO) {
            // Only the request is wrapped: exceptions from saving or connecting inside map
            // propagate out of login.
            runCatching {
                val response = net.api.login(LoginRequest(login, password))
                if (!response.isSuccessful) throw ApiException(response.errorMessage(), response.code())
                response.body() ?: throw IllegalStateException("empty response body")
            }.map { resp ->
                net.tokenStore.saveSession(resp.accessToken, resp.refreshToken, resp.sessionId, resp.keys)
                net.tokenStore.username = login
                AccountSecrets.password = password
                net.ws.connect()
                resp.disks.orEmpty()
            }
        }

    /** Ends the session locally and, best-effort, server-side. */
    suspend fun logout() = withContext(Dispatchers.IO) {
        // Read before clear() so the logoff call still has the token.
        val refresh = net.tokenStore.refreshToken
        net.ws.disconnect()
        if (refresh != null) {
            runCatching { net.api.logoff(RefreshRequest(refresh)) }
        }
        AccountSecrets.password = null
        net.tokenStore.clear()
    }
}
