package com.cydevik.app.ui.drives

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cydevik.app.core.CydevikDrive
import com.cydevik.app.data.DriveRepository
import com.cydevik.app.data.DriveSource
import com.cydevik.app.data.LocalDrive
import com.cydevik.app.data.LocalStore
import com.cydevik.app.data.OpenDriveHolder
import com.cydevik.app.data.SessionRepository
import com.cydevik.app.net.Drive
import com.cydevik.app.net.Net
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The drives shown on the list screen, and the open flow (password → mount). */
class DrivesViewModel(
    private val session: SessionRepository = SessionRepository(),
    private val drives: DriveRepository = DriveRepository(),
) : ViewModel() {

    var serverDrives by mutableStateOf<List<Drive>>(emptyList()); private set
    var localDrives by mutableStateOf<List<LocalDrive>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    /** Server drive awaiting a password before it can be opened. */
    var pendingPassword by mutableStateOf<Drive?>(null); private set
    /** Local drive awaiting a password before it can be opened. */
    var pendingLocalPassword by mutableStateOf<LocalDrive?>(null); private set
    /** True while a drive is being opened or created. */
    var opening by mutableStateOf(false); internal set
    var openError by mutableStateOf<String?>(null); internal set

    /** Open/create dialog state; createIsLocal scopes where a new drive is stored. */
    var showCreate by mutableStateOf(false); private set
    var createIsLocal by mutableStateOf(false); private set
    /** A new local drive waiting for its save location; kept here so a recreated screen has it. */
    var pendingLocalCreate: CreateParams? = null

    init {
        refresh()
        // Every event from the websocket triggers a full reload of both the local and server
        // lists.
        viewModelScope.launch { Net.ws.events.collect { refresh() } }
    }

    /** Current account's username, or "account" when there is none. */
    val username: String get() = session.username ?: "account"
    /** Whether "use account password" can apply to a drive (logged in + have the password). */
    val canUseAccountPassword: Boolean
        get() = session.isLoggedIn && session.accountPassword != null

    fun refresh() {
        // Local drives are read synchronously and shown at once; only the server list waits on the
        // network.
        localDrives = LocalStore.list()
        loading = true
        viewModelScope.launch {
            drives.listDrives()
                .onSuccess { serverDrives = it; error = null }
                .onFailure { error = it.message }
            loading = false
        }
    }

    fun onDriveTapped(drive: Drive, onOpened: () -> Unit) {
        // A cached key skips the password prompt; without one the drive waits in pendingPassword
        // for submitPassword.
        val cached = drives.cachedKey(drive.id)
        if (cached != null) {
            open(drive, cached, onOpened)
        } else {
            pendingPassword = drive
        }
    }

    fun onLocalTapped(drive: LocalDrive) {
        pendingLocalPassword = drive
    }

    fun cancelPassword() { pendingPassword = null; pendingLocalPassword = null }

    fun submitPassword(password: String, onOpened: () -> Unit) {
        val drive = pendingPassword ?: return
        // The pending drive is cleared before opening, so the dialog closes even if the open then
        // fails.
        pendingPassword = null
        open(drive, password, onOpened)
    }

    fun submitLocalPassword(password: String, onOpened: () -> Unit) {
        val drive = pendingLocalPassword ?: return
        pendingLocalPassword = null
        openLocal(drive, password, onOpened)
    }

    private fun open(drive: Drive, password: String, onOpened: () -> Unit) = runOpen(onOpened) {
        drives.open(drive, password).map { loaded -> OpenDriveHolder.mount(DriveSource.Server(drive), loaded) }
    }

    private fun openLocal(drive: LocalDrive, password: String, onOpened: () -> Unit) = runOpen(onOpened) {
        runCatching {
            val bytes = LocalStore.read(drive.uri)
            // Decryption runs on the IO dispatcher so the main thread is not blocked during key
            // derivation.
            val loaded = withContext(Dispatchers.IO) {
                CydevikDrive.open(bytes, password, drive.extension)
            }
            OpenDriveHolder.mount(DriveSource.Local(drive.name, drive.uri), loaded)
        }
    }

    /** Shared open flow: show a spinner, await [block], navigate on success / surface the error. */
    private fun runOpen(onOpened: () -> Unit, block: suspend () -> Result<Unit>) {
        // A second tap while an open or create is running is dropped here, so only one open job
        // runs at a time and opening is never cleared early by an overlapping job.
        if (opening) return
        opening = true; openError = null
        viewModelScope.launch {
            block().fold(
                onSuccess = { opening = false; onOpened() },
                onFailure = { opening = false; openError = it.message ?: "Failed to open drive" },
            )
        }
    }

    fun clearOpenError() { openError = null }

    /** Open the create dialog, scoped to cloud or local storage. */
    fun openCreate(isLocal: Boolean) { createIsLocal = isLocal; showCreate = true }
    fun closeCreate() { showCreate = false }

    /** Whether this dialog result still needs a destination file (local + new container). */
    fun needsDestFile(params: CreateParams): Boolean =
        createIsLocal && params.mode != CreateMode.EXISTING

    /** Build the container bytes for [params] with the derived [key]; existing carriers are used as they are. */
    private fun buildContainer(params: CreateParams, key: String): ByteArray = when (params.mode) {
        CreateMode.GENERATE -> CydevikDrive.create(params.capacityBytes).use { drive ->
            drive.setDensity(params.density)
            drive.createContainer(key, params.fsType)
        }
        // EXISTING carriers need carrierBytes set; a null here throws and surfaces as a create
        // error.
        CreateMode.EXISTING -> params.carrierBytes!!
        CreateMode.NEW_FILE -> CydevikDrive.createInContainer(
            params.carrierBytes!!, key, params.fsType, params.capacityBytes, params.density,
        ).use { it.buffer() }
    }

    /** Create a server-side drive. */
    fun createServer(params: CreateParams) = runCreate {
        withContext(Dispatchers.IO) {
            if (params.mode == CreateMode.EXISTING) {
                // An existing carrier is opened once with the given password and closed at once; a
                // wrong password or bad file throws before anything is registered.
                CydevikDrive.open(params.carrierBytes!!, params.password, params.fsType).close()  // validate
                // An existing container is uploaded unchanged, so no salt or account-password flag
                // is sent for it.
                drives.create(params.name, params.fsType, salt = "", usesAccountPassword = false,
                    container = params.carrierBytes).getOrThrow()
            } else {
                val saltB64 = CydevikDrive.generateSalt()
                val accountPassword = session.accountPassword
                // The account password is used only when the box is ticked and a password is held;
                // otherwise the typed password applies.
                val pwd = if (params.useAccountPassword && accountPassword != null) accountPassword else params.password
                val key = CydevikDrive.deriveKey(pwd, saltB64)
                val bytes = buildContainer(params, key)
                // Register the drive with the salt read back from the built container.
                val salt = CydevikDrive.saltOf(bytes, params.fsType)
                drives.create(params.name, params.fsType, salt, params.useAccountPassword, bytes).getOrThrow()
            }
        }
        refresh()
    }

    /** Create a new local drive and write it to [destUri]. */
    fun createLocal(params: CreateParams, destUri: Uri) = runCreate {
        withContext(Dispatchers.IO) {
            val saltB64 = CydevikDrive.generateSalt()
            val key = CydevikDrive.deriveKey(params.password, saltB64)
            val bytes = buildContainer(params, key)
            // The persisted permission is taken before writing, so the saved uri stays readable
            // after the app restarts.
            LocalStore.persistPermission(destUri)
            LocalStore.write(destUri.toString(), bytes)
            LocalDrive(name = params.name, uri = destUri.toString(), extension = params.fsType).run(LocalStore::add)
        }
        refresh()
    }

    /** Add an existing local drive by reference — validate it opens, persist only its URI. The file
     * itself stays where the user keeps it; no in-app copy is made. */
    fun addExistingLocal(params: CreateParams) = runCreate {
        withContext(Dispatchers.IO) {
            // Adding by reference fails here on a wrong password, so a drive that cannot open is
            // never added to the list.
            CydevikDrive.open(params.carrierBytes!!, params.password, params.fsType).close()  // validate
            // A null carrierUri skips the permission grant but still stores the string "null" as
            // the uri.
            params.carrierUri?.let(LocalStore::persistPermission)
            LocalDrive(name = params.name, uri = params.carrierUri.toString(), extension = params.fsType).run(LocalStore::add)
        }
        refresh()
    }

    private fun runCreate(block: suspend () -> Unit) {
        if (opening) return
        // The create dialog is hidden as soon as work starts; a failure shows through openError,
        // not by reopening the dialog.
        opening = true; openError = null; showCreate = false
        viewModelScope.launch {
            // Any exception from block, including getOrThrow on a failed repository Result, lands
            // in openError; opening is then reset whether the block threw or not.
            runCatching { block() }.onFailure { openError = it.message ?: "Create failed" }
            opening = false
        }
    }

    fun removeLocal(drive: LocalDrive) {
        LocalStore.remove(drive.uri)
        refresh()
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch { session.logout(); onDone() }
    }
}
