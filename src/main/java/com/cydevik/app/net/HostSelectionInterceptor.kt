package com.cydevik.app.net

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Re-points each outgoing request at the user-configured server (scheme + host + port),
 * preserving the path assembled from the fixed `localhost` base URL.
 */
class HostSelectionInterceptor(private val settings: ServerSettings) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // An unparseable configured URL leaves the request on the `localhost` base instead of
        // failing.
        val base = settings.baseUrl.toHttpUrlOrNull() ?: return chain.proceed(chain.request())
        val req = chain.request()
        // Only scheme, host and port are swapped, so any path prefix in the configured URL is
        // dropped.
        val newUrl = req.url.newBuilder()
            .scheme(base.scheme)
            .host(base.host)
            .port(base.port)
            .build()
        return chain.proceed(req.newBuilder().url(newUrl).build())
    }
}
