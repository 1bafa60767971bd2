package com.cydevik.app.data

/** A drive kept as a local file, known by its document uri. */
data class LocalDrive(val name: String, val uri: String, val extension: String)
