package com.cydevik.app.core

import com.google.gson.Gson
import com.google.gson.JsonParser

/**
 * Wrapper around a native drive handle.
 *
 * Primitives and byte arrays are handled directly; anything that's a structured value
 * (directory listing, status) is returned as a JSON string that the wrapper parses.
 *
 * Lifecycle notes:
 *   * Do not call any function after [close]; calls on a closed drive throw.
 *   * Always pair the constructor with [close] (use a `use {}` block from Kotlin).
 */
class CydevikDrive private constructor(
    private var ptr: Long,
) : AutoCloseable {

    private val gson = Gson()

    /**
     * Every native call goes through this, so a closed drive fails here with IllegalStateException
     * instead of passing a zero handle to native code.
     */
    private fun requireOpen(): Long {
        check(ptr != 0L) { "drive already closed" }
        return ptr
    }

    /**
     * Paths cross JNI as a JSON array of segments, for example ["docs","2"]; an empty list encodes
     * as [] for the top level.
     */
    private fun pathJson(path: List<String>): String = gson.toJson(path)

    // ────────────────────── partition + io ──────────────────────

    fun buffer(): ByteArray = RustBindings.driveGetBuffer(requireOpen())

    /** True while the bait partition is active. */
    val isBaitActive: Boolean
        get() = RustBindings.driveIsBaitActive(requireOpen())

    fun createContainer(password: String, fsType: String): ByteArray =
        RustBindings.driveCreateContainer(requireOpen(), password, fsType)

    fun list(path: List<String>): List<DriveEntry> {
        // Each entry: ["name", ["d"|"f", meta]]; size, created and modified sit at meta[2..4].
        val raw = RustBindings.driveList(requireOpen(), pathJson(path))
        val out = mutableListOf<DriveEntry>()
        // Any entry not matching the expected nested shape throws from Gson here, and no partial
        // list is returned.
        val arr = JsonParser.parseString(raw).asJsonArray
        for (element in arr) {
            val pair = element.asJsonArray
            val name = pair[0].asString
            val payload = pair[1].asJsonArray
            // Any tag other than "d" counts as a file.
            val isDir = payload[0].asString == "d"
            val meta = payload[1].asJsonArray
            out += DriveEntry(
                name = name,
                isDir = isDir,
                size = meta[2].asLong,
                createdAt = meta[3].asLong,
                modifiedAt = meta[4].asLong,
            )
        }
        return out
    }

    fun readFile(path: List<String>, name: String): ByteArray =
        RustBindings.driveReadFile(requireOpen(), pathJson(path), name)

    fun writeFile(path: List<String>, name: String, content: ByteArray) =
        RustBindings.driveWriteFile(requireOpen(), pathJson(path), name, content)

    fun createFolder(path: List<String>, name: String) =
        RustBindings.driveCreateFolder(requireOpen(), pathJson(path), name)

    fun deleteEntry(path: List<String>, name: String) =
        RustBindings.driveDeleteEntry(requireOpen(), pathJson(path), name)

    fun moveEntry(from: List<String>, to: List<String>, name: String, newName: String) =
        RustBindings.driveMoveEntry(
            requireOpen(), pathJson(from), pathJson(to), name, newName,
        )

    /**
     * Missing JSON fields leave the Long defaults at zero rather than failing.
     */
    fun status(): DriveStatus {
        val raw = RustBindings.driveGetStatus(requireOpen())
        return gson.fromJson(raw, DriveStatus::class.java)
    }

    // ────────────────────── density ──────────────────────

    fun setDensity(k: Int) = RustBindings.driveSetDensity(requireOpen(), k)

    /** `null` if the native side reports a negative density. */
    fun density(): Int? = RustBindings.driveDensity(requireOpen()).takeIf { it >= 0 }

    // ────────────────────── partition decoy ──────────────────────

    fun initializeBait(key: String) =
        RustBindings.driveInitializeBait(requireOpen(), key)

    /**
     * Chooses which partition later list, read and write calls act on; isBaitActive reports the
     * current choice.
     */
    fun switchPartition(isBait: Boolean) =
        RustBindings.driveSwitchPartition(requireOpen(), isBait)

    fun hasBait(): Boolean = RustBindings.driveHasBait(requireOpen())

    // ────────────────────── lifecycle ──────────────────────

    override fun close() {
        // Releasing only a nonzero handle and then zeroing it makes repeated close calls do
        // nothing, so native memory is freed once.
        if (ptr != 0L) {
            RustBindings.driveRelease(ptr)
            ptr = 0L
        }
    }

    companion object {
        /**
         * Unlike open, the returned handle is not checked for zero here; a zero handle makes every
         * later call fail in requireOpen.
         */
        fun create(capacity: Long): CydevikDrive =
            CydevikDrive(RustBindings.createDrive(capacity))

        /**
         * Creates a drive inside [carrier] under [mainKey]. A null [targetCapacity] is passed
         * to native code as -1.
         */
        fun createInContainer(
            carrier: ByteArray,
            mainKey: String,
            fsType: String,
            targetCapacity: Long? = null,
            density: Int = 1,
        ): CydevikDrive =
            CydevikDrive(
                RustBindings.createInContainer(
                    carrier,
                    mainKey,
                    fsType,
                    targetCapacity ?: -1L,
                    density,
                ),
            )

        /**
         * Wrong password or a bad container surfaces as IllegalArgumentException when native code
         * returns a zero handle.
         */
        fun open(container: ByteArray, password: String, fileHint: String): CydevikDrive {
            val ptr = RustBindings.openDrive(container, password, fileHint)
            require(ptr != 0L) { "openDrive returned null pointer" }
            return CydevikDrive(ptr)
        }

        // ── static helpers ──

        fun deriveKey(password: String, saltB64: String): String =
            RustBindings.argon2HashPasswordWithSalt(password, saltB64)

        /**
         * Salt is a Base64 string, the same form deriveKey takes as saltB64.
         */
        fun generateSalt(): String = RustBindings.argon2GenerateSalt()

        fun saltOf(container: ByteArray, fsType: String): String =
            RustBindings.getSalt(container, fsType)

        fun capacityMode(fsType: String): String = RustBindings.capacityMode(fsType)

        fun maxDensity(fsType: String): Int = RustBindings.maxDensity(fsType)

        /** Payload capacity of a carrier. */
        fun containerCapacity(bytes: ByteArray, fsType: String): Long =
            RustBindings.containerCapacity(bytes, fsType)

        fun validateCarrier(bytes: ByteArray, fsType: String): String =
            RustBindings.validateCarrier(bytes, fsType)
    }
}
