/*
 * Holds an error body's msg field, which may be null.
 */
package com.cydevik.app.net

data class ErrorResponse(val msg: String?)
