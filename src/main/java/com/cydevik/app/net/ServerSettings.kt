package com.cydevik.app.net

import android.content.Context
import android.content.SharedPreferences
import com.cydevik.app.BuildConfig

/**
 * Где лежит бэкенд: прод или локальный (dev). Хранится в обычном
 * SharedPreferences — это не секрет.
 */
class ServerSettings(context: Context) {
    /**
     * Kept separate from the encrypted token store, so clearing tokens keeps the chosen
     * environment.
     */
    private val prefs = context.getSharedPreferences("server_settings", Context.MODE_PRIVATE)

    enum class Env(val label: String, val url: String) {
        PROD("Production", "https://prod.example/"),
        DEV("Local (dev)", System.getProperty("cydevik.dev.url", BuildConfig.DEV_URL)), // 10.0.2.2 = хост с эмулятора
    }

    var env: Env
        get() = runCatching { Env.valueOf(prefs.getString(KEY, defaultEnv().name)!!) }.getOrDefault(defaultEnv())
        set(v) = prefs.edit().putString(KEY, v.name).apply()

    /** Базовый URL с гарантированным завершающим '/'. */
    val baseUrl: String get() = env.url.let { if (it.endsWith("/")) it else "$it/" }

    // debug-сборка → по умолчанию на локалку, release → прод.
    private fun defaultEnv() = if (BuildConfig.DEBUG) Env.DEV else Env.PROD

    private companion object { const val KEY = "env" }
}
