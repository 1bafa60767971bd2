/*
 * Stand-in for the account server that the app talks to (net/ApiService.kt, and the WebSocket that
 * net.WsManager reads), on 127.0.0.1. It keeps users, sessions and drives in memory, and tells each
 * user's sockets of every drive added, deleted or updated. OkHttp's MockWebServer does the HTTP and
 * WebSocket work through this Dispatcher.
 * Run alone: AccountServer PORT [ACCESS_TOKEN_MILLIS]
 */
package com.cydevik.stubs

import com.google.gson.Gson
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class AccountServer(private val accessTokenMillis: Long = 15 * 60_000L) : Dispatcher() {
    private class User(val login: String, val password: String)

    class StoredDrive(
        val id: String, val owner: String, val name: String, val fsType: String, val salt: String,
        var key: String, val usesAccountPassword: Boolean, @Volatile var bytes: ByteArray,
        val createdAt: String = Instant.now().toString(),
        val order: Long = made.incrementAndGet(),
    )

    private val gson = Gson()
    private val users = ConcurrentHashMap<String, User>()
    private val accessTokens = ConcurrentHashMap<String, Pair<String, Long>>() // token -> login, expiry
    private val refreshTokens = ConcurrentHashMap<String, String>() // token -> login
    private val drives = ConcurrentHashMap<String, StoredDrive>()
    private val sockets = ConcurrentHashMap<String, MutableSet<WebSocket>>()
    private val server = MockWebServer().also { it.dispatcher = this }

    fun start(port: Int) = server.start(InetAddress.getByName("127.0.0.1"), port)

    fun stop() = server.shutdown()

    /** The drives a user has, in the order they were made. */
    fun drivesOf(login: String) = drives.values.filter { it.owner == login }.sortedBy { it.order }

    fun isRefreshTokenValid(token: String) = refreshTokens.containsKey(token)

    /** How many HTTP requests have reached the server. */
    val requestCount get() = server.requestCount

    /** How many live sockets a user has open. */
    fun socketsOf(login: String) = sockets[login]?.size ?: 0

    fun register(login: String, password: String): Boolean = users.putIfAbsent(login, User(login, password)) == null

    fun createDrive(
        login: String, name: String, fsType: String, salt: String, key: String, usesAccountPassword: Boolean,
        bytes: ByteArray,
    ): StoredDrive {
        val drive = StoredDrive(UUID.randomUUID().toString(), login, name, fsType, salt, key, usesAccountPassword, bytes)
        drives[drive.id] = drive
        tell(login, mapOf("type" to "drive_added", "drive" to json(drive)))
        return drive
    }

    fun deleteDrive(login: String, id: String): Boolean {
        if (drives[id]?.owner != login) return false
        drives.remove(id)
        tell(login, mapOf("type" to "drive_deleted", "id" to id))
        return true
    }

    /** Hands a drive's key to its owner's devices, and keeps it for their next sign-in. */
    fun shareKey(login: String, id: String, key: String) {
        drives[id]?.key = key
        tell(login, mapOf("type" to "key_shared", "id" to id, "key" to key))
    }

    private fun tell(login: String, message: Map<String, Any?>) {
        val text = gson.toJson(message)
        sockets[login]?.forEach { it.send(text) }
    }

    private fun json(d: StoredDrive) = mapOf(
        "id" to d.id, "name" to d.name, "fs_type" to d.fsType, "created_at" to d.createdAt, "salt" to d.salt,
        "uses_account_password" to d.usesAccountPassword,
    )

    private fun reply(code: Int, body: Any) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun error(code: Int, msg: String) = reply(code, mapOf("msg" to msg))

    private fun fields(request: RecordedRequest): Map<String, String> =
        (gson.fromJson(request.body.readUtf8(), Map::class.java) ?: emptyMap<String, Any>())
            .entries.associate { (k, v) -> k.toString() to v?.toString().orEmpty() }

    private fun session(login: String): Map<String, Any?> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = login to System.currentTimeMillis() + accessTokenMillis
        refreshTokens[refresh] = login
        return mapOf(
            "access_token" to access, "refresh_token" to refresh, "session_id" to UUID.randomUUID().toString(),
            "session_salt" to UUID.randomUUID().toString(), "disks" to drivesOf(login).map(::json),
            "keys" to drivesOf(login).filter { it.key.isNotEmpty() }.associate { it.id to it.key },
        )
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        return when ("${request.method} $path") {
            "POST /account/register" -> fields(request).let {
                val login = it["login"].orEmpty()
                val password = it["password"].orEmpty()
                when {
                    login.isBlank() || password.isEmpty() -> error(400, "login and password are required")
                    register(login, password) -> reply(200, mapOf("login" to login))
                    else -> error(409, "That login is taken")
                }
            }
            "POST /account/login" -> fields(request).let {
                val user = users[it["login"]]
                if (user == null || user.password != it["password"]) error(401, "Wrong login or password")
                else reply(200, session(user.login))
            }
            "POST /account/refresh_token" -> {
                val login = refreshTokens[fields(request)["refresh_token"]]
                if (login == null) return error(401, "Unknown or revoked refresh token")
                val access = UUID.randomUUID().toString()
                accessTokens[access] = login to System.currentTimeMillis() + accessTokenMillis
                reply(200, mapOf("access_token" to access))
            }
            "POST /account/logoff" -> {
                refreshTokens.remove(fields(request)["refresh_token"])
                reply(200, mapOf("msg" to "Signed out"))
            }
            else -> authorized(request, path)
        }
    }

    private fun authorized(request: RecordedRequest, path: String): MockResponse {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val (login, expiry) = token?.let(accessTokens::get) ?: return error(401, "Not signed in")
        if (System.currentTimeMillis() > expiry) return error(401, "Access token expired")
        if (path == "/account/ws") return MockResponse().withWebSocketUpgrade(Socket(login))
        if (path == "/account/drives") {
            return when (request.method) {
                "GET" -> reply(200, drivesOf(login).map(::json))
                "POST" -> create(login, request.body.readByteArray())
                else -> error(405, "Method not allowed")
            }
        }
        val id = path.removePrefix("/account/drives/")
        val drive = drives[id]?.takeIf { path.startsWith("/account/drives/") && it.owner == login }
            ?: return error(404, "No such drive")
        return when (request.method) {
            "GET" -> MockResponse().setHeader("Content-Type", "application/octet-stream")
                .setBody(okio.Buffer().write(drive.bytes))
            "PUT" -> {
                drive.bytes = request.body.readByteArray()
                tell(login, mapOf("type" to "drive_updated", "id" to id))
                reply(200, json(drive))
            }
            "DELETE" -> {
                deleteDrive(login, id)
                reply(200, mapOf("msg" to "Deleted"))
            }
            else -> error(405, "Method not allowed")
        }
    }

    /** The body is a BSON document of string fields (name, fs_type, salt, key, uses_account_password), then the container. */
    private fun create(login: String, body: ByteArray): MockResponse {
        val header = runCatching { readBsonStrings(body) }.getOrElse { return error(400, "Bad drive header") }
        val name = header.fields["name"].orEmpty()
        val fsType = header.fields["fs_type"].orEmpty()
        if (name.isBlank() || fsType.isBlank()) return error(400, "name and fs_type are required")
        val drive = createDrive(
            login, name, fsType, header.fields["salt"].orEmpty(), header.fields["key"].orEmpty(),
            header.fields["uses_account_password"] == "true", body.copyOfRange(header.length, body.size),
        )
        return reply(200, json(drive))
    }

    class BsonHeader(val fields: Map<String, String>, val length: Int)

    private inner class Socket(private val login: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.getOrPut(login) { CopyOnWriteArraySet() }.add(webSocket)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets[login]?.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets[login]?.remove(webSocket)
        }
    }

    companion object {
        private val made = AtomicLong()

        fun readBsonStrings(bytes: ByteArray): BsonHeader {
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val length = buf.int
            require(length in 5..bytes.size) { "bad document length" }
            val fields = LinkedHashMap<String, String>()
            while (true) {
                val type = buf.get().toInt()
                if (type == 0) break
                // Only BSON string elements (type 0x02) are read. BSON also defines other types,
                // such as boolean and int32, and a header holding one of them makes this throw,
                // which create turns into a 400. So a flag like uses_account_password counts only
                // when it is the string true.
                require(type == 0x02) { "only string fields are read" }
                val start = buf.position()
                while (buf.get() != 0.toByte()) Unit
                val name = String(bytes, start, buf.position() - start - 1, Charsets.UTF_8)
                val size = buf.int
                fields[name] = String(bytes, buf.position(), size - 1, Charsets.UTF_8)
                buf.position(buf.position() + size)
            }
            require(buf.position() == length) { "document length does not match" }
            return BsonHeader(fields, length)
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = AccountServer(args.getOrNull(1)?.toLong() ?: 15 * 60_000L)
            server.start(args.firstOrNull()?.toInt() ?: 8080)
            println("account server stand-in on http://127.0.0.1:${args.firstOrNull() ?: 8080}/")
            Thread.currentThread().join()
        }
    }
}
