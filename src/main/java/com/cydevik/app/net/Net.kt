package com.cydevik.app.net

import android.content.Context
import com.cydevik.app.BuildConfig
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Hand-rolled service locator. Builds two Retrofit stacks:
 *  - the main client, with [AuthInterceptor] (adds bearer + session id) and
 *    [TokenAuthenticator] (refresh-and-retry on 401);
 *  - a separate "plain" client used ONLY by the authenticator for the refresh call, so a
 *    failing refresh can never re-enter the authenticator (loop guard).
 */
object Net {
    /**
     * These are only set by [init]; reading any of them first throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tokenStore: TokenStore
        private set
    lateinit var serverSettings: ServerSettings
        private set
    lateinit var api: ApiService
        private set
    lateinit var ws: WsManager
        private set

    fun init(context: Context) {
        // Keep the application context so the stores never hold on to an Activity.
        val app = context.applicationContext
        tokenStore = TokenStore(app)
        serverSettings = ServerSettings(app)

        val logging = HttpLoggingInterceptor().apply {
            // BASIC logs only request and response lines, never headers, so bearer tokens stay out
            // of debug logs.
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
        }
        val hostSelection = HostSelectionInterceptor(serverSettings)

        // Plain client for calling /account/refresh_token from the authenticator.
        val refreshClient = OkHttpClient.Builder()
            .addInterceptor(hostSelection)
            .addInterceptor(logging)
            .build()
        // This client has no AuthInterceptor and no authenticator, which is the loop guard for
        // refresh.
        val refreshApi = retrofit(refreshClient).create(ApiService::class.java)

        // Host selection runs first so later interceptors and logging see the real server URL.
        val client = OkHttpClient.Builder()
            .addInterceptor(hostSelection)
            .addInterceptor(AuthInterceptor(tokenStore))
            .addInterceptor(logging)
            .authenticator(TokenAuthenticator(tokenStore) { refreshApi })
            .build()
        api = retrofit(client).create(ApiService::class.java)

        ws = WsManager(tokenStore, serverSettings)
    }

    /**
     * The `localhost` base exists only so Retrofit accepts relative paths; it is rewritten per
     * request.
     */
    private fun retrofit(client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl("http://localhost/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
}
