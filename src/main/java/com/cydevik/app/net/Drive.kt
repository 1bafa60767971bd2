package com.cydevik.app.net

import com.google.gson.annotations.SerializedName

/** A disk as returned under `disks` in login/refresh responses. Note the key `fs_type`. */
data class Drive(
    val id: String,
    val name: String,
    @SerializedName("fs_type") val fsType: String,
    @SerializedName("created_at") val createdAt: String? = null,
    val salt: String? = null,
    @SerializedName("uses_account_password") val usesAccountPassword: Boolean = false,
) {
    /** [fsType] without a trailing "fs". */
    val extension: String get() = fsType.removeSuffix("fs")
}
