/*
 * Body carrying the refresh token under refresh_token, used by both refresh and logoff.
 */
package com.cydevik.app.net

import com.google.gson.annotations.SerializedName

data class RefreshRequest(@SerializedName("refresh_token") val refreshToken: String)
