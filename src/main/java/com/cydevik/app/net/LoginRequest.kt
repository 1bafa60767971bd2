/*
 * Request body for login, serialized under the keys login and password.
 */
package com.cydevik.app.net

data class LoginRequest(val login: String, val password: String)
