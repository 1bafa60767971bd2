/*
 * Wraps the drive endpoints in Result values, running each call on the IO dispatcher. Every
 * request follows one pattern: a non-success HTTP status becomes an ApiException with the error
 * message and status code, and a missing body fails with an error. Both failures surface as
 * Result.failure. open chains download into CydevikDrive.open. create sends a metadata header and
 * the container bytes as a single octet-stream body.
 */
package com.cydevik.app.data

import com.cydevik.app.core.CydevikDrive
import com.cydevik.app.net.Drive
import com.cydevik.app.net.Net
import com.cydevik.app.util.bsonStringDoc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class DriveRepository(private val net: Net = Net) {
    suspend fun listDrives(): Result<List<Drive>> = withContext(Dispatchers.IO) {
        runCatching {
            val response = net.api.listDrives()
            // Throwing inside runCatching turns a non-success status into a failed Result instead
            // of an exception at the caller.
            if (!response.isSuccessful) throw ApiException(response.errorMessage(), response.code())
            response.body() ?: error("empty response body")
        }
    }

    /**
     * The body is still required to be non-null, but map then discards it, so callers only see
     * success or failure.
     */
    suspend fun upload(driveId: String, bytes: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val response = net.api.uploadDrive(driveId, bytes.toRequestBody("application/octet-stream".toMediaType()))
            if (!response.isSuccessful) throw ApiException(response.errorMessage(), response.code())
            response.body() ?: error("empty response body")
        }.map { }
    }

    suspend fun create(
        name: String,
        fsType: String,
        salt: String,
        usesAccountPassword: Boolean,
        container: ByteArray,
    ): Result<Drive> = withContext(Dispatchers.IO) {
        // This body is built outside runCatching, so an exception while encoding the header
        // reaches the caller instead of a failed Result.
        val body = buildCreateBody(name, fsType, salt, usesAccountPassword, container)
            .toRequestBody("application/octet-stream".toMediaType())
        runCatching {
            val response = net.api.createDrive(body)
            if (!response.isSuccessful) throw ApiException(response.errorMessage(), response.code())
            response.body() ?: error("empty response body")
        }
    }

    /**
     * The body's bytes are read in map, not mapCatching, so an exception while reading them
     * propagates.
     */
    suspend fun download(driveId: String): Result<ByteArray> = withContext(Dispatchers.IO) {
        runCatching {
            val response = net.api.downloadDrive(driveId)
            if (!response.isSuccessful) throw ApiException(response.errorMessage(), response.code())
            response.body() ?: error("empty response body")
        }.map { it.bytes() }
    }

    /**
     * Reads only the local token store, with no network call, and returns null when no key is
     * stored.
     */
    fun cachedKey(driveId: String): String? = net.tokenStore.keyFor(driveId)

    suspend fun open(drive: Drive, key: String): Result<CydevikDrive> = withContext(Dispatchers.IO) {
        // mapCatching skips opening after a failed download and turns an exception from open into
        // a failure.
        download(drive.id).mapCatching { bytes ->
            CydevikDrive.open(bytes, key, drive.extension)
        }
    }

    // BSON header with the drive metadata, followed by the raw container bytes.
    private fun buildCreateBody(
        name: String,
        fsType: String,
        salt: String,
        usesAccountPassword: Boolean,
        container: ByteArray,
    ): ByteArray {
        val header = bsonStringDoc(
            listOf(
                "name" to name,
                "fs_type" to fsType,
                "salt" to salt,
                "key" to "",
                "uses_account_password" to if (usesAccountPassword) "true" else "false",
            )
        )
        // A header of H bytes followed by a container of C bytes gives a body of H + C bytes.
        return header + container
    }
}
