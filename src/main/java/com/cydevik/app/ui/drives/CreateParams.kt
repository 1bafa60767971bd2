package com.cydevik.app.ui.drives

import android.net.Uri

/** What the create-drive sheet returns: what to create and how the password is chosen. */
data class CreateParams(
    val name: String,
    val fsType: String,
    val mode: CreateMode,
    val capacityBytes: Long,
    val density: Int,
    val useAccountPassword: Boolean,
    val password: String,
    val carrierUri: Uri? = null,
    val carrierBytes: ByteArray? = null,
)
