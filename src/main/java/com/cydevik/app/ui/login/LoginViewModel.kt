package com.cydevik.app.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.cydevik.app.data.SessionRepository
import com.cydevik.app.net.Net
import com.cydevik.app.net.ServerSettings

import kotlinx.coroutines.launch

/** Login screen state: the two credential fields and a busy/error flash. */
class LoginViewModel(private val session: SessionRepository = SessionRepository()) : ViewModel() {

    var login by mutableStateOf("")
    var password by mutableStateOf("")
    var loading by mutableStateOf(false)
        private set
    /** Last login error, cleared on the next attempt. */
    var error by mutableStateOf<String?>(null)
        private set

    /** The deployment the app is pointed at. */
    var env by mutableStateOf(Net.serverSettings.env)
        private set

    /** Switches the active deployment and stores it in the server settings. */
    fun selectEnv(value: ServerSettings.Env) {
        // The local copy drives recomposition; the write to Net makes later requests use the new
        // deployment.
        env = value
        Net.serverSettings.env = value
    }

    /** The deployments offered on the login screen. */
    val environments: List<ServerSettings.Env> = ServerSettings.Env.entries

    fun submit(onSuccess: () -> Unit) {
        // Ignores taps while a request is in flight, so only one login runs at a time.
        if (loading) return
        // isBlank also rejects whitespace-only input, so the trimmed login sent below is never
        // empty.
        if (login.isBlank() || password.isBlank()) {
            error = "Enter login and password"
            return
        }
        // Set before launching so a second tap is already rejected by the guard above.
        loading = true
        error = null
        viewModelScope.launch {
            // Both branches clear loading; on failure, an exception without a message falls back
            // to a generic text.
            // Trim the login but not the password.
            session.login(login.trim(), password).fold(
                onSuccess = {
                    loading = false
                    onSuccess()
                },
                onFailure = {
                    loading = false
                    error = it.message ?: "Login failed"
                },
            )
        }
    }
}
