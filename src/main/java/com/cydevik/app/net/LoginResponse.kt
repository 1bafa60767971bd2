/*
 * Login reply: access and refresh tokens, drive list, a string-to-string keys map, and session
 * salt and id, all nullable.
 */
package com.cydevik.app.net

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("refresh_token") val refreshToken: String?,
    val disks: List<Drive>?,
    val keys: Map<String, String>?,
    @SerializedName("session_salt") val sessionSalt: String?,
    @SerializedName("session_id") val sessionId: String?,
)
