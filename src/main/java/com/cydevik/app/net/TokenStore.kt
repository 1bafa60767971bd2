/*
 * Keeps the login session and per-disk keys in one encrypted preferences file. Each session
 * property maps to its own string entry, while every disk key lives in a single JSON map under
 * "disk_keys", so adding keys means read, merge and write back.
 */
package com.cydevik.app.net

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Где лежат access/refresh токены, sessionId и ключи дисков.
 * Всё в EncryptedSharedPreferences: значения шифруются AES256-GCM, ключ — в Android Keystore.
 */
class TokenStore(context: Context) {
    // EncryptedSharedPreferences требует ключа в Keystore.
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "cydevik_secure",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
    /**
     * Turns the disk-key map into a JSON string and back.
     */
    private val gson = Gson()

    var accessToken: String?
        get() = prefs.getString("access_token", null)
        set(v) = prefs.edit().putString("access_token", v).apply()

    var refreshToken: String?
        get() = prefs.getString("refresh_token", null)
        set(v) = prefs.edit().putString("refresh_token", v).apply()

    var sessionId: String?
        get() = prefs.getString("session_id", null)
        set(v) = prefs.edit().putString("session_id", v).apply()

    var username: String?
        get() = prefs.getString("username", null)
        set(v) = prefs.edit().putString("username", v).apply()

    /**
     * A stored refresh token alone does not count as logged in.
     */
    val isLoggedIn: Boolean get() = accessToken != null

    /** Ключи дисков по diskId. */
    fun diskKeys(): MutableMap<String, String> {
        val raw = prefs.getString("disk_keys", null) ?: return mutableMapOf()
        // Unparsable JSON yields an empty map instead of an exception.
        return runCatching {
            // The TypeToken keeps the generic type, so Gson builds a String-to-String map.
            gson.fromJson<MutableMap<String, String>>(raw,
                object : TypeToken<MutableMap<String, String>>() {}.type)
        }.getOrElse { mutableMapOf() }
    }

    /**
     * Parses the whole JSON map on every lookup.
     */
    fun keyFor(diskId: String): String? = diskKeys()[diskId]

    fun putKeys(keys: Map<String, String>) {
        // New entries replace same-id ones; for example, {a:1} plus {a:2,b:3} gives {a:2,b:3}.
        val m = diskKeys(); m.putAll(keys)
        prefs.edit().putString("disk_keys", gson.toJson(m)).apply()
    }

    fun saveSession(access: String?, refresh: String?, sessionId: String?, keys: Map<String, String>?) {
        // A null argument removes that entry, as putString with null does.
        prefs.edit()
            .putString("access_token", access)
            .putString("refresh_token", refresh)
            .putString("session_id", sessionId)
            .apply()
        // Null keys leave stored disk keys untouched.
        keys?.let { putKeys(it) }
    }

    /**
     * Also wipes the username and all disk keys.
     */
    fun clear() { prefs.edit().clear().apply() }
}
