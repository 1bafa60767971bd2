/*
 * Builds the mobile settings screen in Compose: a header with a back action, then one labeled row
 * per setting, each drawn by SettingRow with its control at the row's end. The storage environment
 * is mirrored in local state env, seeded from Net.serverSettings.env and written back to both on
 * selection, so the label redraws while the network settings keep the choice. Back navigation and
 * theme toggling go to the caller's callbacks, and language changes go straight to
 * Strings.setLang. Each dropdown keeps its own expanded flag and closes after a pick or a dismiss.
 */
package com.cydevik.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cydevik.app.APP_VERSION
import com.cydevik.app.BuildConfig
import com.cydevik.app.i18n.Strings
import com.cydevik.app.i18n.Strings.t
import com.cydevik.app.net.Net
import com.cydevik.app.net.ServerSettings
import com.cydevik.app.ui.components.Separator
import com.cydevik.app.ui.drives.IconButton
import com.cydevik.app.ui.icons.Ic
import com.cydevik.app.ui.theme.Dimens
import com.cydevik.app.ui.theme.Cydevik

/**
 * Mobile Settings screen.
 *
 * Rows: Storage, Theme, Language, Version.
 * A header with a back button calls [onBack].
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onToggleTheme: () -> Unit,
) {
    val c = Cydevik.colors
    // remember reads Net.serverSettings.env only on first composition, so a change made to it
    // elsewhere is not reflected here until this screen leaves and re-enters composition.
    var env by remember { mutableStateOf(Net.serverSettings.env) }
    Column(
        Modifier.fillMaxSize().background(c.windowBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header with back button.
        Row(
            Modifier.fillMaxWidth().background(c.headerBg)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            IconButton(Ic.UP, onBack)
            Text(t("app.settings"), color = c.text, fontSize = Dimens.fontBody,
                fontWeight = FontWeight.Bold)
        }
        Separator()

        SettingRow(label = t("app.storage")) {
            // Local state is set so the visible label recomposes, and the same value is written to
            // Net.serverSettings so the choice is kept beyond this screen's state.
            EnvDropdown(selected = env, onSelect = { env = it; Net.serverSettings.env = it })
        }
        SettingRow(label = t("app.theme")) {
            // The icon follows c.isDark at this composition; tapping does not flip it directly, it
            // changes only when onToggleTheme leads to different theme colors.
            val icon = if (c.isDark) "🌙" else "☀️"
            Text(icon, Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onToggleTheme)
                .padding(8.dp), fontSize = Dimens.fontHeading)
        }
        SettingRow(label = "Language") {
            LanguageDropdown()
        }
        SettingRow(label = "Version") {
            Text("$APP_VERSION (${BuildConfig.APP_TYPE})", color = c.textDim, fontSize = Dimens.fontSecondary)
        }
    }
}

@Composable
private fun SettingRow(label: String, control: @Composable () -> Unit) {
    val c = Cydevik.colors
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the label all leftover width, which pushes the control to the end of
        // the row.
        Text(label, Modifier.weight(1f), color = c.text, fontSize = Dimens.fontBody)
        control()
    }
    // The separator is emitted after the Row, so it lands as a sibling in the caller's Column
    // beneath each setting.
    Separator()
}

@Composable
private fun EnvDropdown(selected: ServerSettings.Env, onSelect: (ServerSettings.Env) -> Unit) {
    val c = Cydevik.colors
    var expanded by remember { mutableStateOf(false) }
    Box {
        // clip comes before clickable so the press ripple is bounded by the rounded shape, and
        // padding after clickable enlarges the tap area.
        Text(selected.label,
            Modifier.clip(RoundedCornerShape(6.dp)).clickable { expanded = true }
                .padding(8.dp),
            color = c.accent, fontSize = Dimens.fontBody)
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Every Env entry is listed, including the selected one; picking it again still calls
            // onSelect with the same value.
            ServerSettings.Env.entries.forEach { e ->
                DropdownMenuItem(
                    text = { Text(e.label) },
                    onClick = { onSelect(e); expanded = false },
                )
            }
        }
    }
}

@Composable
private fun LanguageDropdown() {
    val c = Cydevik.colors
    var expanded by remember { mutableStateOf(false) }
    Box {
        // Shows the native name of the current language code; if the code is not listed in
        // Strings.getAvailable(), the raw code itself is shown so the control never goes blank.
        val label = Strings.getAvailable().firstOrNull { it.first == Strings.getLang() }?.second ?: Strings.getLang()
        Text(label,
            Modifier.clip(RoundedCornerShape(6.dp)).clickable { expanded = true }
                .padding(8.dp),
            color = c.accent, fontSize = Dimens.fontBody)
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // One item per (code, native) pair; selecting it passes the code to Strings.setLang
            // and then closes the menu.
            Strings.getAvailable().forEach { (code, native) ->
                DropdownMenuItem(
                    text = { Text(native) },
                    onClick = { Strings.setLang(code); expanded = false },
                )
            }
        }
    }
}
