package com.cydevik.app.net

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds `Accept: application/json`, and when available `Authorization: Bearer <access>`
 * and `X-Session-Id`, to every outgoing request.
 */
class AuthInterceptor(private val tokens: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // `header` replaces any existing value, so a caller-set Accept or Authorization is
        // overwritten.
        val b = chain.request().newBuilder()
            .header("Accept", "application/json")
        // Without a stored token the request goes out unauthenticated.
        tokens.accessToken?.let { b.header("Authorization", "Bearer $it") }
        tokens.sessionId?.let { b.header("X-Session-Id", it) }
        return chain.proceed(b.build())
    }
}
