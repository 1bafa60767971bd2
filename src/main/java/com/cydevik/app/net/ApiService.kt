/*
 * Declares the Retrofit endpoints for account login, refresh, registration and logoff, plus drive
 * listing, creation, deletion, download and upload. Each one is a suspend call that returns the
 * raw Response, so callers check the status and error body themselves.
 */
package com.cydevik.app.net

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Streaming

interface ApiService {

    @POST("account/login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    /**
     * The reply uses the same keys as login, minus session_salt and session_id.
     */
    @POST("account/refresh_token")
    suspend fun refresh(@Body body: RefreshRequest): Response<RefreshResponse>

    @POST("account/register")
    suspend fun register(@Body body: RegisterRequest): Response<ResponseBody>

    /**
     * Logoff reuses RefreshRequest, so it posts the refresh token rather than the access token.
     */
    @POST("account/logoff")
    suspend fun logoff(@Body body: RefreshRequest): Response<ResponseBody>

    @GET("account/drives")
    suspend fun listDrives(): Response<List<Drive>>

    /**
     * The caller builds the RequestBody, so it picks the encoding and content type.
     */
    @POST("account/drives")
    suspend fun createDrive(@Body body: RequestBody): Response<Drive>

    /**
     * Same path as download and upload; only the HTTP method differs.
     */
    @DELETE("account/drives/{id}")
    suspend fun deleteDrive(@Path("id") id: String): Response<ResponseBody>

    /**
     * Streams the drive blob (`GET /account/drives/{id}`). `@Streaming` keeps the
     * response body from being buffered in memory by Retrofit.
     */
    @Streaming
    @GET("account/drives/{id}")
    suspend fun downloadDrive(@Path("id") id: String): Response<ResponseBody>

    /**
     * Uploads the drive blob (`PUT /account/drives/{id}`) as `application/octet-stream`.
     */
    @Headers("Content-Type: application/octet-stream")
    @PUT("account/drives/{id}")
    suspend fun uploadDrive(@Path("id") id: String, @Body body: RequestBody): Response<ResponseBody>
}
