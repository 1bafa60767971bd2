package com.cydevik.app.net

import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The server's live channel (`account/ws`, authenticated like the API): each message about the
 * user's drives becomes a [WsEvent] on [events]; a drive key that arrives is stored first.
 */
class WsManager(private val tokens: TokenStore, private val settings: ServerSettings) {
    private val client = OkHttpClient()
    private val gson = Gson()
    private var socket: WebSocket? = null
    private val flow = MutableSharedFlow<WsEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<WsEvent> = flow

    /** One message: `type` is drive_added, drive_deleted, drive_updated or key_shared. */
    private class Message(val type: String?, val drive: Drive?, val id: String?, val key: String?)

    @Synchronized
    fun connect() {
        disconnect()
        val token = tokens.accessToken ?: return
        val request = Request.Builder().url(settings.baseUrl + "account/ws")
            .header("Authorization", "Bearer $token").build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) = handle(text)
        })
    }

    @Synchronized
    fun disconnect() {
        socket?.close(1000, null)
        socket = null
    }

    private fun handle(text: String) {
        val m = runCatching { gson.fromJson(text, Message::class.java) }.getOrNull() ?: return
        val event = when (m.type) {
            "drive_added" -> m.drive?.let { WsEvent.DriveAdded(it) }
            "drive_deleted" -> m.id?.let { WsEvent.DriveDeleted(it) }
            "drive_updated" -> m.id?.let { WsEvent.DriveUpdated(it, m.key) }
            "key_shared" -> if (m.id != null && m.key != null) WsEvent.KeyShared(m.id, m.key) else null
            else -> null
        } ?: return
        when (event) {
            is WsEvent.KeyShared -> tokens.putKeys(mapOf(event.diskId to event.key))
            is WsEvent.DriveUpdated -> event.key?.let { tokens.putKeys(mapOf(event.driveId to it)) }
            else -> Unit
        }
        flow.tryEmit(event)
    }
}
