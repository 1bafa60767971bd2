package com.cydevik.app.core

/**
 * Raw JNI surface backed by the native `android_core` library. External callers should
 * prefer [CydevikDrive], which wraps these entry points in an idiomatic Kotlin class.
 */
object RustBindings {

    /**
     * Loading the library in the object initializer means the first use of any binding loads it; a
     * missing library fails that first access.
     */
    init {
        System.loadLibrary("android_core")
    }

    external fun start()

    // ── static helpers ──────────────────────────────────────────

    external fun getSalt(container: ByteArray, fsType: String): String

    external fun capacityMode(fsType: String): String

    external fun maxDensity(fsType: String): Int

    external fun containerCapacity(bytes: ByteArray, fsType: String): Long

    external fun validateCarrier(bytes: ByteArray, fsType: String): String

    external fun argon2GenerateSalt(): String

    external fun argon2HashPasswordWithSalt(password: String, saltB64: String): String

    // ── lifecycle ──────────────────────────────────────────────

    external fun createDrive(capacity: Long): Long

    /**
     * targetCapacity of -1 is the value CydevikDrive passes when no capacity is requested.
     */
    external fun createInContainer(
        carrier: ByteArray,
        mainKey: String,
        fsType: String,
        targetCapacity: Long,
        density: Int,
    ): Long

    /**
     * Returns a native handle, with 0 meaning the drive could not be opened.
     */
    external fun openDrive(
        containerData: ByteArray,
        password: String,
        fileHint: String,
    ): Long

    /**
     * Must be called at most once per handle; CydevikDrive.close enforces this by zeroing its
     * pointer.
     */
    external fun driveRelease(ptr: Long)

    // ── partition + io ────────────────────────────────────────

    external fun driveGetBuffer(ptr: Long): ByteArray

    external fun driveIsBaitActive(ptr: Long): Boolean

    external fun driveCreateContainer(ptr: Long, password: String, fsType: String): ByteArray

    /**
     * Returns a JSON array of entries, each shaped ["name", ["d"|"f", meta]].
     */
    external fun driveList(ptr: Long, pathJson: String): String

    external fun driveReadFile(ptr: Long, pathJson: String, name: String): ByteArray

    external fun driveWriteFile(ptr: Long, pathJson: String, name: String, content: ByteArray)

    external fun driveCreateFolder(ptr: Long, pathJson: String, name: String)

    external fun driveDeleteEntry(ptr: Long, pathJson: String, name: String)

    external fun driveMoveEntry(
        ptr: Long,
        fromPathJson: String,
        toPathJson: String,
        name: String,
        newName: String,
    )

    /**
     * Returns JSON with capacity, used and free fields matching DriveStatus.
     */
    external fun driveGetStatus(ptr: Long): String

    // ── density ──────────────────────────────────────────────

    external fun driveSetDensity(ptr: Long, k: Int)

    /** Density, negative when not applicable (`null` at the Kotlin level). */
    external fun driveDensity(ptr: Long): Int

    // ── partition decoy ──────────────────────────────────────

    external fun driveInitializeBait(ptr: Long, key: String)

    external fun driveSwitchPartition(ptr: Long, isBait: Boolean)

    external fun driveHasBait(ptr: Long): Boolean

}
