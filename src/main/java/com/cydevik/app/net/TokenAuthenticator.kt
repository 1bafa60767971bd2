package com.cydevik.app.net

import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * При 401 на защищённом запросе OkHttp зовёт это: рефрешим access-токен
 * и повторяем запрос один раз. Если рефреш упал —
 * сессии конец: чистим токены, запрос не повторяется.
 */
class TokenAuthenticator(
    private val tokens: TokenStore,
    private val refreshApi: () -> ApiService,   // ленивый
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        // Не зацикливаться: если уже пробовали и всё равно 401 — сдаёмся.
        if (responseCount(response) >= 2) return null
        val refresh = tokens.refreshToken ?: return null
        // Only one thread refreshes at a time, so parallel 401s do not each spend the same refresh
        // token.
        synchronized(this) {
            // Другой поток мог уже обновить — если текущий токен отличается от того,
            // с которым ушёл запрос, просто берём свежий.
            val current = tokens.accessToken
            val sent = response.request.header("Authorization")?.removePrefix("Bearer ")
            // A changed stored token means another thread already refreshed, so the request is
            // retried with it and no refresh call is made.
            if (current != null && current != sent) {
                return response.request.newBuilder()
                    .header("Authorization", "Bearer $current").build()
            }
            val r = runCatching {
                runBlocking { refreshApi().refresh(RefreshRequest(refresh)) }
            }.getOrNull()
            val body = r?.takeIf { it.isSuccessful }?.body()
            val newAccess = body?.accessToken
            // A thrown error, a non-success response and an empty token all end the session the
            // same way.
            if (newAccess == null) {
                tokens.clear()      // рефреш умер → разлогин
                return null
            }
            tokens.accessToken = newAccess
            // A missing refresh token in the reply keeps the old one.
            body.refreshToken?.let { tokens.refreshToken = it }
            body.keys?.let { tokens.putKeys(it) }
            return response.request.newBuilder()
                .header("Authorization", "Bearer $newAccess").build()
        }
    }

    private fun responseCount(response: Response): Int {
        var count = 1
        var r = response.priorResponse
        while (r != null) { count++; r = r.priorResponse }
        return count
    }
}
