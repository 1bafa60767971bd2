package com.cydevik.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.gson.Gson

/**
 * Drives kept as local files. The list lives in the app's preferences; the files themselves stay
 * where the user keeps them and are read and written through the ContentResolver.
 */
object LocalStore {
    private lateinit var app: Context
    private val gson = Gson()

    fun init(context: Context) {
        app = context.applicationContext
    }

    private val prefs get() = app.getSharedPreferences("local_drives", Context.MODE_PRIVATE)

    fun list(): List<LocalDrive> =
        prefs.getString("drives", null)?.let { gson.fromJson(it, Array<LocalDrive>::class.java).toList() }.orEmpty()

    /** Adds [drive], replacing an entry with the same uri. */
    fun add(drive: LocalDrive) = save(list().filter { it.uri != drive.uri } + drive)

    /** Drops the entry from the list; the file stays. */
    fun remove(uri: String) = save(list().filter { it.uri != uri })

    private fun save(drives: List<LocalDrive>) = prefs.edit().putString("drives", gson.toJson(drives)).apply()

    fun read(uri: String): ByteArray =
        checkNotNull(app.contentResolver.openInputStream(Uri.parse(uri))) { "cannot read $uri" }.use { it.readBytes() }

    /** Replaces the file's whole content. */
    fun write(uri: String, bytes: ByteArray) =
        checkNotNull(app.contentResolver.openOutputStream(Uri.parse(uri), "wt")) { "cannot write $uri" }.use { it.write(bytes) }

    /** Keeps read and write access to a picked document across restarts. */
    fun persistPermission(uri: Uri) = app.contentResolver.takePersistableUriPermission(
        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
    )
}
