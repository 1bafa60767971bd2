package com.cydevik.app.data

import com.cydevik.app.net.Drive

/** Where the mounted drive came from, and so where its changes are saved. */
sealed interface DriveSource {
    data class Server(val drive: Drive) : DriveSource

    data class Local(val name: String, val uri: String) : DriveSource
}
