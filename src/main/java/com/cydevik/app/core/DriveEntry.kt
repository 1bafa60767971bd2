/*
 * Holds one directory row that CydevikDrive.list builds from the native JSON listing.
 */
package com.cydevik.app.core

data class DriveEntry(
    val name: String,
    val isDir: Boolean,
    val size: Long,
    val createdAt: Long,
    val modifiedAt: Long,
)
