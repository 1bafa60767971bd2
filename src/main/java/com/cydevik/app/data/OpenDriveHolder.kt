package com.cydevik.app.data

import com.cydevik.app.core.CydevikDrive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Process-wide holder for the drive currently mounted in the native bridge.
 *
 * Mounting a new drive closes whatever was mounted before. Operations on the mounted drive run
 * through [use], which serializes them under one mutex.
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
    fun mount(source: DriveSource, opened: CydevikDrive) {
        // Releases the previous native drive first, so at most one stays open at a time.
        close()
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

    /** Unmounts the current drive. No-op when nothing is open. */
    fun close() {
        nativeDrive?.close()
        nativeDrive = null
        // Cleared along with the drive, so the title reads empty after unmounting.
        source = null
    }
}
