/*
 * Carries the four strings a user submits to create an account.
 */
package com.cydevik.app.net

data class RegisterRequest(val username: String, val email: String, val login: String, val password: String)
