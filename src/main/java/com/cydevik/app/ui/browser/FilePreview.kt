package com.cydevik.app.ui.browser

/** A preview of one file: the raw bytes plus a lazily decoded UTF-8 text view. The text is null
 * for files over 1,000,000 bytes or when too many control characters suggest binary content. */
class FilePreview(val name: String, val bytes: ByteArray) {
    val text: String? by lazy {
        // Files over the limit are never decoded.
        if (bytes.size > 1_000_000) null
        else runCatching { String(bytes, Charsets.UTF_8) }.getOrNull()?.takeIf { t ->
            val control = t.count { it.code < 9 || it.code in 14..31 }
            // Treated as text when control characters are at most one in twenty plus one; a
            // 100-char string passes with up to 6.
            control <= t.length / 20 + 1
        }
    }
}
