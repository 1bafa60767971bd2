/*
 * Hosts the whole Compose UI in one activity: it picks dark or light theme, draws edge to edge,
 * and hands navigation a callback that flips the theme and saves the choice under key "dark" in
 * the "ui" preferences.
 */
package com.cydevik.app

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.cydevik.app.ui.CydevikNav
import com.cydevik.app.ui.theme.Cydevik
import com.cydevik.app.ui.theme.CydevikTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val prefs = getSharedPreferences("ui", Context.MODE_PRIVATE)
        setContent {
            val systemDark = isSystemInDarkTheme()
            // A saved choice wins over the system theme.
            var dark by remember {
                // The default true is never used because the key was just checked; with no saved
                // key the system value read on first composition is used, and later system changes
                // are not picked up.
                mutableStateOf(if (prefs.contains("dark")) prefs.getBoolean("dark", true) else systemDark)
            }
            CydevikTheme(dark) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Cydevik.colors.windowBg,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(WindowInsets.systemBars),
                    ) {
                        // Remembering the lambda passes the same instance to navigation on every
                        // recomposition; it reads and writes the delegated state, so each call
                        // inverts the current value.
                        val onToggle = remember(prefs) {
                            {
                                dark = !dark
                                // Saved after the flip, so the stored value is the new theme; once
                                // written, later launches ignore the system theme.
                                prefs.edit().putBoolean("dark", dark).apply()
                            }
                        }
                        CydevikNav(onToggle)
                    }
                }
            }
        }
    }
}
