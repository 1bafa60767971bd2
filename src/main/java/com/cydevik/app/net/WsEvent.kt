package com.cydevik.app.net

/**
 * События из WebSocket-канала.
 */
sealed interface WsEvent {

    /** Диск добавлен — несёт полный объект. */
    data class DriveAdded(val drive: Drive) : WsEvent

    /** Диск удалён. */
    data class DriveDeleted(val driveId: String) : WsEvent

    /** Диск обновлён; [key] — новый ключ диска, может отсутствовать. */
    data class DriveUpdated(val driveId: String, val key: String?) : WsEvent

    /** Поделились ключом диска. */
    data class KeyShared(val diskId: String, val key: String) : WsEvent
}
