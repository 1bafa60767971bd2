/*
 * Shows the drives overview: a header with language, settings and theme controls, an account bar
 * with logout, and one scrolling list of server drives followed by local drives. All state is read
 * from DrivesViewModel, and every tap is forwarded to one of its methods, so the composable only
 * renders. Creating a new local drive takes two steps: the dialog's params are parked in
 * vm.pendingLocalCreate, the system save picker opens, and the returned uri plus those params go
 * to vm.createLocal. The password prompts, the opening overlay and the error toast appear only
 * while their view-model fields are set.
 */
package com.cydevik.app.ui.drives

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cydevik.app.data.LocalDrive
import com.cydevik.app.i18n.Strings
import com.cydevik.app.net.Drive
import com.cydevik.app.ui.components.FlatButton
import com.cydevik.app.ui.components.ListRow
import com.cydevik.app.ui.components.PasswordDialog
import com.cydevik.app.ui.components.SectionHeader
import com.cydevik.app.ui.components.Separator
import com.cydevik.app.ui.icons.CydevikIcon
import com.cydevik.app.ui.icons.Ic
import com.cydevik.app.ui.theme.Dimens
import com.cydevik.app.ui.theme.Cydevik

/** Drives screen — the connection overview: server drives + local drives. */
@Composable
fun DrivesScreen(
    onNavigateBrowser: () -> Unit,
    onLoggedOut: () -> Unit,
    onToggleTheme: () -> Unit,
    onOpenSettings: () -> Unit,
    vm: DrivesViewModel = viewModel(),
) {
    val c = Cydevik.colors
    // SAF "create new local file" launcher — result uri goes to vm.createLocal.
    // The MIME type is fixed, so the picker offers no per-format type; the extension comes only
    // from the suggested name.
    val createDoc = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/octet-stream"),
        ) { uri ->
            val p = vm.pendingLocalCreate
            // The pending params are cleared before the uri check, so a cancelled picker does not
            // leave stale params behind for a later result.
            vm.pendingLocalCreate = null
            // A cancelled picker returns a null uri, so nothing is created unless both the uri and
            // the stored params are present.
            if (uri != null && p != null) vm.createLocal(p, uri)
        }

    Column(Modifier.fillMaxSize().background(c.sidebarBg)) {
        // header
        Row(
            Modifier.fillMaxWidth().background(c.headerBg)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight takes all remaining width, which pushes the language, settings and theme
            // buttons to the right edge.
            Column(Modifier.weight(1f)) {
                Text("Cydevik", color = c.text,
                    fontSize = Dimens.fontBody, fontWeight = FontWeight.Bold)
                Text(Strings.t("app.drives"), color = c.textDim, fontSize = Dimens.fontCaption)
            }
            LanguageMenu()
            IconButton(Ic.SETTINGS, onOpenSettings)
            // The icon depends on the current c.isDark, so it changes each time the theme is
            // toggled.
            IconButton(if (c.isDark) Ic.AFTERNOON else Ic.NIGHT, onToggleTheme)
        }
        Separator()

        // account bar
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Avatar(vm.username)
            Text(
                vm.username, modifier = Modifier.weight(1f),
                color = c.text, fontSize = Dimens.fontBody,
            )
            // The view model receives onLoggedOut and decides when to call it.
            FlatButton(Strings.t("app.logout")) { vm.logout(onLoggedOut) }
        }

        LazyColumn(Modifier.weight(1f)) {
            // server drives
            item {
                SectionHeader(Strings.t("app.account-drives"), icon = Ic.CLOUD) {
                    vm.openCreate(isLocal = false)
                }
            }
            // Nothing is shown while loading; afterwards an empty list shows vm.error if present,
            // otherwise the generic empty text.
            if (vm.serverDrives.isEmpty() && !vm.loading) {
                item { EmptyHint(vm.error ?: Strings.t("app.empty-title")) }
            }
            // Keys must be unique across the whole LazyColumn, so the "srv-" and "loc-" prefixes
            // keep a server id and a local uri that render as the same string from colliding.
            items(vm.serverDrives, key = { "srv-${it.id}" }) { drive ->
                DriveRow(drive) { vm.onDriveTapped(drive, onNavigateBrowser) }
            }

            // local drives
            item {
                SectionHeader(Strings.t("app.local-drives"), icon = Ic.BOX) {
                    vm.openCreate(isLocal = true)
                }
            }
            items(vm.localDrives, key = { "loc-${it.uri}" }) { d ->
                LocalRow(d, onClick = { vm.onLocalTapped(d) }, onRemove = { vm.removeLocal(d) })
            }
        }
    }

    /* ---- create local storage dialog ---- */
    if (vm.showCreate) {
        // The confirm callback handles three cases: server drive, existing local file, or new
        // local file that first needs a save location.
        CreateDriveDialog(
            vm.createIsLocal,
        canUseAccountPassword=vm.canUseAccountPassword,
        onDismiss=vm::closeCreate,
        ) { params ->
            if (!vm.createIsLocal) {
                vm.createServer(params)
            } else if (params.mode == CreateMode.EXISTING) {
                vm.addExistingLocal(params)
            } else {
                // NEW local: ask Android for a save location first
                vm.pendingLocalCreate = params
                // The dialog is closed before the picker opens; the params survive only in
                // vm.pendingLocalCreate until the launcher result arrives.
                vm.closeCreate()
                // The suggested file name is the drive name plus the filesystem type with a
                // trailing "fs" removed, e.g. name "work" and fsType "zipfs" give "work.zip"; a
                // type without that suffix is kept whole.
                createDoc.launch(params.name + "." + params.fsType.removeSuffix("fs"))
            }
        }
    }

    /* ---- password one-shot dialogs ---- */
    vm.pendingPassword?.let { drive ->
        PasswordDialog(
            title=drive.name,
        placeholder=Strings.t("dlg.drive-password-placeholder"),
            confirmText=Strings.t("app.download"),
        cancelText=Strings.t("dlg.cancel"),
            onDismiss=vm::cancelPassword,
        ) { pw -> vm.submitPassword(pw, onNavigateBrowser) }
    }
    // This dialog shares cancelPassword with the server-drive dialog, but confirms through
    // submitLocalPassword with a login label. Both dialogs render if both fields are set.
    vm.pendingLocalPassword?.let { local ->
        PasswordDialog(
            title=local.name,
        placeholder=Strings.t("dlg.drive-password-placeholder"),
            confirmText=Strings.t("dlg.login"),
        cancelText=Strings.t("dlg.cancel"),
            onDismiss=vm::cancelPassword,
        ) { pw -> vm.submitLocalPassword(pw, onNavigateBrowser) }
    }

    /* ---- opening drive overlay ---- */
    if (vm.opening) {
        // Drawn after the Column, so the translucent black layer sits above the whole screen while
        // vm.opening is true.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)),
            contentAlignment = Alignment.Center) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(color = c.accent)
                Text(Strings.t("app.opening-drive"), color = Color.White,
                    fontSize = Dimens.fontBody)
            }
        }
    }
    vm.openError?.let { err ->
        val ctx = LocalContext.current
        // Keyed on the message, so each distinct error shows one toast. clearOpenError then nulls
        // the field, which drops the effect; the same message set again later fires a new toast.
        LaunchedEffect(err) {
            Toast.makeText(ctx, err,
                Toast.LENGTH_LONG).show()
            vm.clearOpenError()
        }
    }
}

@Composable
private fun LanguageMenu() {
    // The open flag is remembered per menu instance and survives recomposition.
    var open by remember { mutableStateOf(false) }
    Box {
        // The button label is the current language code in upper case.
        FlatButton("🌐 ${Strings.getLang().uppercase()}") { open = true }
        DropdownMenu(open, { open = false }) {
            Strings.getAvailable().forEach { (code, name) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = { Strings.setLang(code); open = false },
                )
            }
        }
    }
}

@Composable
internal fun IconButton(name: String, onClick: () -> Unit) {
    // The clip comes before clickable, so the press feedback is bounded by the 7dp rounded shape.
    Box(Modifier.size(Dimens.iconBtn).clip(RoundedCornerShape(7.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center) {
        CydevikIcon(name, size = 22.dp)
    }
}

@Composable
fun DriveRow(drive: Drive, onClick: () -> Unit) {
    // Drives flagged usesAccountPassword get the secure cloud icon; all others get the plain cloud
    // icon.
    val icon = if (drive.usesAccountPassword) Ic.SECURE_CLOUD else Ic.CLOUD
    ListRow(
        title = drive.name,
        subtitle = drive.extension.uppercase(),
        leading = { CydevikIcon(icon, size = 34.dp) },
        onClick = onClick,
    )
}

@Composable
fun LocalRow(local: LocalDrive, onClick: () -> Unit, onRemove: () -> Unit) {
    // The trailing close button calls onRemove on its own, apart from the row's onClick.
    ListRow(
        title = local.name,
        subtitle = local.extension.uppercase(),
        leading = { CydevikIcon(Ic.BOX, size = 34.dp) },
        trailing = { IconButton(Ic.CLOSE, onRemove) }, onClick = onClick,
    )
}

@Composable
private fun Avatar(name: String) {
    Box(
        Modifier.size(28.dp).clip(RoundedCornerShape(50))
            .background(Cydevik.colors.accent),
        contentAlignment = Alignment.Center,
    ) {
        // The first character of the name is shown in upper case; an empty name gives an empty
        // circle.
        Text(name.take(1).uppercase(), color = Color.White,
            fontSize = Dimens.fontBody, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun EmptyHint(text: String) {
    // Uses the dimmed text colour and indentation for a list placeholder instead of a row.
    Text(text, modifier = Modifier.padding(horizontal = 22.dp, vertical = 8.dp),
        color = Cydevik.colors.textDim, fontSize = Dimens.fontSecondary)
}
