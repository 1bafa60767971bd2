/*
 * Gson fills this from the native status JSON, so its keys must match these field names.
 */
package com.cydevik.app.core

data class DriveStatus(
    val capacity: Long,
    val used: Long,
    val free: Long,
)
