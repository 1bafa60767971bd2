/*
 * Refresh reply: new tokens, drives and keys, all nullable, without the login reply's session
 * fields.
 */
package com.cydevik.app.net

import com.google.gson.annotations.SerializedName

data class RefreshResponse(
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("refresh_token") val refreshToken: String?,
    val disks: List<Drive>?,
    val keys: Map<String, String>?,
)
