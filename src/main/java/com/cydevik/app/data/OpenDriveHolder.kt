package com.cydevik.app.data

import com.cydevik.app.core.CydevikDrive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Process-wide holder for the drive currently mounted in the native bridge.
 *
 * Mounting a new drive closes whatever was mounted before. Mounting, closing and the operations
 * that run through [use] are serialized under one mutex, so none of them overlap.
 */
object OpenDriveHolder {
    private val mutex = Mutex()

    private var nativeDrive: CydevikDrive? = null
    var source: DriveSource? = null
        private set

    val title: String
        get() = when (val src = source) {
            is DriveSource.Server -> src.drive.name
            is DriveSource.Local -> src.name
            null -> ""
        }

    /** Mounts [opened] for [source], closing whatever was mounted before. */
    suspend fun mount(source: DriveSource, opened: CydevikDrive) = mutex.withLock {
        // Releases the previous native drive first, so at most one stays open at a time.
        nativeDrive?.close()
        this.source = source
        nativeDrive = opened
    }

    val isMounted: Boolean get() = nativeDrive != null

    /**
     * Runs [block] against the open drive on io thread. Fails with [IllegalStateException] when
     * nothing is open. Exceptions from [block] propagate after the lock is released.
     */
    suspend fun <T> use(block: CydevikDrive.() -> T): T = mutex.withLock {
        // The block runs on the IO dispatcher while the mutex is still held, so calls never
        // overlap.
        withContext(Dispatchers.IO) {
            block(checkNotNull(nativeDrive) { "no drive mounted" })
        }
    }

    /** Unmounts the current drive once no operation runs on it. No-op when nothing is open. */
    suspend fun close() = mutex.withLock {
        nativeDrive?.close()
        nativeDrive = null
        // Cleared along with the drive, so the title reads empty after unmounting.
        source = null
    }
}
