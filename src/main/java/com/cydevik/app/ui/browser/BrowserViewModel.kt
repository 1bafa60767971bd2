/*
 * Holds the Compose state for browsing and editing the drive kept in OpenDriveHolder. Navigation
 * changes path and then calls reload, which re-lists entries and refreshes the status and bait
 * flags. Edits go through mutate: it runs the operation on the drive, autosave writes the whole
 * buffer back to its source, and then the listing is reloaded. Work runs in viewModelScope, and
 * failed edits surface as toast text, which the UI clears with consumeToast.
 */
package com.cydevik.app.ui.browser

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cydevik.app.core.DriveEntry
import com.cydevik.app.core.DriveStatus
import com.cydevik.app.core.CydevikDrive
import com.cydevik.app.data.DriveRepository
import com.cydevik.app.data.DriveSource
import com.cydevik.app.data.LocalStore
import com.cydevik.app.data.OpenDriveHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BrowserViewModel(
    private val drives: DriveRepository = DriveRepository(),
) : ViewModel() {
    /**
     * Directory segments from the root. An empty list is the root, and this list is passed as the
     * directory to every drive call.
     */
    var path by mutableStateOf<List<String>>(emptyList())
        private set
    var entries by mutableStateOf<List<DriveEntry>>(emptyList())
        private set
    var status by mutableStateOf<DriveStatus?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var saving by mutableStateOf(false)
        private set
    var preview by mutableStateOf<FilePreview?>(null)
        private set
    var gridView by mutableStateOf(false)
        private set
    var hasBait by mutableStateOf(false)
        private set
    var onBait by mutableStateOf(false)
        private set
    var toast by mutableStateOf<String?>(null)
        private set

    init {
        // Loads the root listing as soon as the model is created.
        reload()
    }

    val driveName: String get() = OpenDriveHolder.title
    val isLocal: Boolean get() = OpenDriveHolder.source is DriveSource.Local

    fun setGrid(grid: Boolean) { gridView = grid }
    fun consumeToast() { toast = null }

    private fun reload() {
        loading = true
        viewModelScope.launch {
            // If listing fails, the previous entries stay. On success, directories come first,
            // then names in case-insensitive order; for example, the file b.txt, the directory
            // Docs and the file A become Docs, A, b.txt.
            runCatching { OpenDriveHolder.use { list(path) } }
                .onSuccess { entries = it.sortedWith(compareByDescending<DriveEntry> { e -> e.isDir }.thenBy { e -> e.name.lowercase() }) }
            // Status and both bait flags are read in one use call. If it fails, all three keep
            // their old values.
            runCatching { OpenDriveHolder.use { Triple(status(), hasBait(), isBaitActive) } }
                .onSuccess { (st, bait, active) ->
                    status = st; hasBait = bait; onBait = active
                }
            // Cleared even when either call failed, because runCatching swallows the error.
            loading = false
        }
    }

    fun enter(name: String) {
        path = path + name
        reload()
    }

    /** Walk one level up; returns false when already at the root. */
    fun up(): Boolean {
        if (path.isEmpty()) return false
        path = path.dropLast(1)
        reload()
        return true
    }

    /**
     * The depth is how many segments to keep. For path [a, b, c], goTo(1) leaves [a] and goTo(0)
     * returns to the root; a depth of 3 or more does nothing.
     */
    fun goTo(depth: Int) {
        if (depth < path.size) {
            path = path.take(depth)
            reload()
        }
    }

    fun openFile(entry: DriveEntry) {
        viewModelScope.launch {
            // A read failure is dropped silently and no preview opens.
            val bytes = runCatching { OpenDriveHolder.use { readFile(path, entry.name) } }
                .getOrNull() ?: return@launch
            preview = FilePreview(entry.name, bytes)
        }
    }

    fun closePreview() {
        preview = null
    }

    fun newFolder(name: String) = mutate { createFolder(path, name) }

    fun delete(entry: DriveEntry) = mutate { deleteEntry(path, entry.name) }

    /**
     * Passing path as both source and destination renames the entry inside its current directory.
     */
    fun rename(entry: DriveEntry, newName: String) = mutate { moveEntry(path, path, entry.name, newName) }

    fun addFile(name: String, bytes: ByteArray) = mutate { writeFile(path, name, bytes) }

    /**
     * Apply a mutation to the open drive, then persist: server-backed drives
     * re-upload the image; local files are written back in place.
     */
    private fun mutate(op: CydevikDrive.() -> Unit) {
        viewModelScope.launch {
            saving = true
            runCatching {
                OpenDriveHolder.use { op() }
                // Runs only if op did not throw. An upload failure from getOrThrow also ends up as
                // the toast.
                autosave()
            }.onFailure { toast = it.message }
            saving = false
            // Reloads after success and after failure, so the listing matches the drive as it now
            // is.
            reload()
        }
    }

    private suspend fun autosave() {
        val bytes = OpenDriveHolder.use { buffer() }
        when (val src = OpenDriveHolder.source) {
            is DriveSource.Server -> drives.upload(src.drive.id, bytes).getOrThrow()
            is DriveSource.Local -> LocalStore.write(src.uri, bytes)
            // With no source, the change stays only in the open drive's memory.
            null -> Unit
        }
    }

    /** Set up the bait partition with a key derived from the given password. */
    fun initBait(password: String) {
        viewModelScope.launch {
            saving = true
            runCatching {
                // Each call generates a fresh salt, and key derivation runs on the IO dispatcher.
                val key = withContext(Dispatchers.IO) {
                    CydevikDrive.deriveKey(password, CydevikDrive.generateSalt())
                }
                OpenDriveHolder.use { initializeBait(key) }
                autosave()
            }.onFailure {
                toast = it.message
                Log.w("CydevikBait", "initBait failed: ${it.message}", it)
            }
            saving = false
            reload()
        }
    }

    /** Switch which partition is viewed; nothing is saved. */
    fun toggleBait() {
        viewModelScope.launch {
            val target = !onBait
            runCatching { OpenDriveHolder.use { switchPartition(target) } }.onFailure { toast = it.message }
            // Reset to the root even when the switch failed.
            path = emptyList()
            reload()
        }
    }

    fun unmount() {
        // Not cancelled with this model when the screen is left, so the drive is closed once a
        // running operation ends.
        viewModelScope.launch(NonCancellable) { OpenDriveHolder.close() }
    }
}
