/*
 * Loads per-language string maps from bundled JSON assets, keeps the chosen language in shared
 * preferences, and resolves keys against that language. init must run before setLang, because
 * setLang writes through the prefs that init assigns; reads made before init see no dictionaries
 * and return keys unchanged. The current language is Compose state, so composables that read
 * strings through t, tf or tn recompose when setLang changes it. All lookups follow one order:
 * current language, then English, then the key itself.
 */
package com.cydevik.app.i18n

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Localization backed by single-language JSON dictionaries bundled under
 * assets/i18n: t() falls back to English then to the raw key, and
 * pluralization picks a {key}.{category} entry per language, rendered with {n}.
 */
object Strings {
    /**
     * Keyed by file name without ".json", so "de.json" becomes "de"; only files that both read and
     * parse are stored.
     */
    private val dicts = HashMap<String, Map<String, String>>()
    private var langState by mutableStateOf(DEFAULT)
    private lateinit var prefs: SharedPreferences

    /** [locale code, name in native script] in a fixed display order. */
    val languages = listOf(
        "en" to "English",
        "ru" to "Русский",
        "pl" to "Polski",
        "cs" to "Čeština",
        "sk" to "Slovenčina",
        "de" to "Deutsch",
        "es" to "Español",
        "uk" to "Українська",
        "it" to "Italiano",
        "fr" to "Français",
        "ro" to "Română",
        "hu" to "Magyar",
        "be" to "Беларуская",
        "bg" to "Български",
        "sr" to "Српски"
    )

    fun init(context: Context) {
        prefs = context.getSharedPreferences("i18n", Context.MODE_PRIVATE)
        val gson = Gson()
        val type = object : TypeToken<Map<String, String>>() {}.type
        // A file that fails to open or parse is skipped instead of aborting init, which leaves
        // that language unavailable; if the folder lists nothing, every lookup returns its key.
        context.assets.list("i18n")?.forEach { file ->
            if (!file.endsWith(".json")) return@forEach
            val code = file.removeSuffix(".json")
            val json = runCatching {
                context.assets.open("i18n/$file").bufferedReader().use { it.readText() }
            }.getOrNull() ?: return@forEach
            dicts[code] = runCatching { gson.fromJson<Map<String, String>>(json, type) }
                .getOrNull() ?: return@forEach
        }
        val saved = prefs.getString("lang", null)
        // A saved code whose file is no longer bundled falls back to English.
        langState = if (saved != null && dicts.containsKey(saved)) saved else DEFAULT
    }

    fun getLang(): String = langState

    /**
     * Keeps the order of languages and drops entries with no loaded dictionary; a JSON file whose
     * code is not in languages is loaded but never listed.
     */
    fun getAvailable(): List<Pair<String, String>> = languages.filter { dicts.containsKey(it.first) }

    fun setLang(code: String) {
        val next = if (dicts.containsKey(code)) code else DEFAULT
        // Skips a redundant state change and preferences write when the resolved language is
        // already active.
        if (next == langState) return
        langState = next
        prefs.edit().putString("lang", next).apply()
    }

    /**
     * Falls back per key, so a partly translated dictionary shows English only for its missing
     * entries.
     */
    private fun lookup(key: String): String? = dicts[langState]?.get(key) ?: dicts[DEFAULT]?.get(key)

    /** Translate a key; returns the key itself if missing from every dictionary. */
    fun t(key: String): String = lookup(key) ?: key

    /** Translate with {placeholder} substitution; unknown placeholders are left as-is. */
    fun tf(key: String, vararg args: Pair<String, Any>): String {
        val template = t(key)
        val vars = args.toMap()
        val sb = StringBuilder()
        var rest = template
        // Scans left to right: "Hi {name}, {x}" with name=Ann gives "Hi Ann, {x}". A "{" with no
        // later "}" is copied verbatim with the rest, and substituted values are not scanned
        // again.
        while (true) {
            val open = rest.indexOf('{')
            if (open < 0) { sb.append(rest); break }
            sb.append(rest, 0, open)
            val close = rest.indexOf('}', open + 1)
            if (close < 0) { sb.append(rest.substring(open)); break }
            val name = rest.substring(open + 1, close)
            sb.append(if (vars.containsKey(name)) vars[name].toString() else rest.substring(open, close + 1))
            rest = rest.substring(close + 1)
        }
        return sb.toString()
    }

    /** Pluralized translation: looks up key.{category}, falling back to that suffixed key, with {n} substituted. */
    fun tn(key: String, n: Int): String {
        // For "ru" and n=22, mod10 is 2 and mod100 is 22, so the suffix is ".few".
        val suffixed = key + pluralSuffix(langState, n)
        // Unlike t, a missing entry yields the suffixed key, such as "files.few", not the bare
        // key.
        val template = dicts[langState]?.get(suffixed) ?: dicts[DEFAULT]?.get(suffixed) ?: suffixed
        return template.replace("{n}", n.toString())
    }

    private fun pluralSuffix(code: String, n: Int): String {
        val mod10 = n % 10
        val mod100 = n % 100
        return when (code) {
            "bg" -> if (n == 1) ".one" else ".other"
            "cs", "sk" -> when {
                n == 1 -> ".one"
                n in 2..4 -> ".few"
                else -> ".other"
            }
            "de", "es", "it", "hu", "en" -> if (n == 1) ".one" else ".other"
            "fr" -> if (n == 0 || n == 1) ".one" else ".other"
            "ru", "uk", "be" -> when {
                // 21 gives ".one", while 11 gives ".many" because mod100 is 11.
                mod10 == 1 && mod100 != 11 -> ".one"
                mod10 in 2..4 && mod100 !in 12..14 -> ".few"
                else -> ".many"
            }
            "pl" -> when {
                // Only n=1 is ".one" here, so 21 falls to ".many" while 22 is ".few".
                n == 1 -> ".one"
                mod10 in 2..4 && mod100 !in 12..14 -> ".few"
                else -> ".many"
            }
            "ro" -> when {
                n == 1 -> ".one"
                // Checked after n == 1, so 0 and 2..19 give ".few", and so do 101..119; 20 gives
                // ".other".
                n == 0 || mod100 in 1..19 -> ".few"
                else -> ".other"
            }
            "sr" -> when {
                mod10 == 1 && mod100 != 11 -> ".one"
                mod10 in 2..4 && mod100 !in 12..14 -> ".few"
                else -> ".other"
            }
            else -> if (n == 1) ".one" else ".other"
        }
    }

    private const val DEFAULT = "en"
}
