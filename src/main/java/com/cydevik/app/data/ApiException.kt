package com.cydevik.app.data

import com.cydevik.app.net.ErrorResponse
import com.google.gson.Gson
import retrofit2.Response

/** A non-2xx answer from the server: its message and HTTP status. */
class ApiException(message: String, val code: Int) : Exception(message)

/** The server's `msg` from a failed response's body, or the HTTP status when the body has none. */
fun Response<*>.errorMessage(): String =
    runCatching { Gson().fromJson(errorBody()?.string(), ErrorResponse::class.java)?.msg }.getOrNull()
        ?: "HTTP ${code()}"
