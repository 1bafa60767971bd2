/*
 * Collects the settings for a new drive in a dialog and passes them to onConfirm as one
 * CreateParams when Create is pressed. The chosen mode, format, size, density and password state
 * are recomposed into visibility flags and a canCreate check on every pass. Picking a file starts
 * the OpenDocument launcher, whose result is handed in a coroutine to pickCarrier together with
 * the format state and the four carrier state holders. The carrier bytes and issue then drive the
 * file info line and whether creation is allowed.
 */
package com.cydevik.app.ui.drives

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.cydevik.app.core.CydevikDrive
import com.cydevik.app.i18n.Strings
import com.cydevik.app.ui.components.AccentButton
import com.cydevik.app.ui.components.FlatButton
import com.cydevik.app.ui.components.CydevikField
import com.cydevik.app.ui.theme.Dimens
import com.cydevik.app.ui.theme.Cydevik
import com.cydevik.app.util.humanSize
import kotlinx.coroutines.launch

// Container formats the app can create: (display label, filesystem type).
val FORMATS: List<Pair<String, String>> = listOf(
    "PNG" to "pngfs", "BMP" to "bmpfs", "TIFF" to "tifffs", "WAV" to "wavfs",
    "AIFF" to "aifffs", "FLAC" to "flacfs", "PDF" to "pdffs", "TXT" to "txtfs",
)

/**
 * Sizes in kilobytes, in the same order as the labels in sizeLabel; callers multiply by 1024, so
 * index 1 gives 50 * 1024 = 51200 bytes.
 */
private val SIZES_KB = listOf(10L, 50L, 200L)

// Map a picked file's extension onto its container filesystem type; null if unsupported.
internal fun fsForExtension(ext: String): String? = when (ext.lowercase()) {
    "png" -> "pngfs"
    "bmp" -> "bmpfs"
    "tif", "tiff" -> "tifffs"
    "wav" -> "wavfs"
    "aif", "aiff" -> "aifffs"
    "flac" -> "flacfs"
    "txt" -> "txtfs"
    "pdf" -> "pdffs"
    else -> null
}

/** Dialog for creating a drive, either as a generated container or inside a picked carrier file. */
@Composable
fun CreateDriveDialog(
    isLocal: Boolean,
    canUseAccountPassword: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (CreateParams) -> Unit,
) {
    val c = Cydevik.colors
    val ctx = LocalContext.current
    // This scope is tied to the dialog's composition, so a carrier load still running is cancelled
    // if the dialog leaves the screen.
    val scope = rememberCoroutineScope()

    var name by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf(CreateMode.GENERATE) }
    // The format index is kept as a MutableState object, not only a delegate, so that the same
    // holder can be passed to pickCarrier; fmtIndex reads and writes that same value.
    val fmtState = remember { mutableStateOf(0) }
    var fmtIndex by fmtState
    var sizeIndex by remember { mutableStateOf(1) } // index into SIZES_KB: 0=10, 1=50, 2=200
    // Density is a Float because the Slider works in floats; it is truncated with toInt for both
    // the label and CreateParams.
    var density by remember { mutableStateOf(1f) }
    // This starts checked only for a non-local drive with an account password available. remember
    // has no keys, so a later change to isLocal does not reset it.
    var useAccount by remember { mutableStateOf(!isLocal && canUseAccountPassword) }
    var ownPw by remember { mutableStateOf("") }
    // The carrier values live in separate MutableState holders so they can be passed to
    // pickCarrier; the delegated vals below only read them.
    val carrierUriState = remember { mutableStateOf<Uri?>(null) }
    val carrierBytesState = remember { mutableStateOf<ByteArray?>(null) }
    val carrierNameState = remember { mutableStateOf("") }
    val carrierIssueState = remember { mutableStateOf<String?>(null) }
    val carrierUri by carrierUriState
    val carrierBytes by carrierBytesState
    val carrierName by carrierNameState
    val carrierIssue by carrierIssueState

    val fs = FORMATS[fmtIndex].second
    // Both values are keyed on fs, so CydevikDrive is queried again only when the format changes,
    // not on every recomposition.
    val maxDensity = remember(fs) { CydevikDrive.maxDensity(fs) }
    val configurable = remember(fs) { CydevikDrive.capacityMode(fs) == "configurable" }
    // Clamp density if the chosen format supports fewer levels.
    if (density > maxDensity) density = maxDensity.toFloat()

    // Row visibility (Compose conditionals, not expand/collapse).
    val sizeVisible = mode == CreateMode.GENERATE || (mode == CreateMode.NEW_FILE && configurable)
    val fileVisible = mode != CreateMode.GENERATE
    val accountRowVisible = !isLocal && mode != CreateMode.EXISTING && canUseAccountPassword
    // useAccount can stay true while the checkbox row is hidden, so account mode also requires the
    // row to be visible. For example, a local drive in NEW_FILE mode gives accountMode false,
    // which shows the password field and requires a password.
    val accountMode = accountRowVisible && useAccount
    val passwordVisible = !accountMode

    // A null uri means the picker was cancelled, and the current carrier is then left as it is.
    val pickCarrier = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            pickCarrier(uri, ctx, fmtState, carrierUriState, carrierBytesState, carrierNameState, carrierIssueState)
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Dimens.cardRadius))
                .background(c.sidebarBg)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(Strings.t("dlg.create-drive-title"), color = c.text, fontSize = Dimens.fontHeading, fontWeight = FontWeight.Bold)
            CydevikField(name, { name = it }, Strings.t("dlg.drive-name-placeholder"))

            // Generate container mode
            ModeRadio(Strings.t("dlg.generate-container"), mode == CreateMode.GENERATE) { mode = CreateMode.GENERATE }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(Strings.t("dlg.type-label"), color = c.textDim, fontSize = Dimens.fontSecondary)
                // Changing the format changes fs, and through it maxDensity, configurable and the
                // capacity shown for a loaded carrier.
                Selector(FORMATS[fmtIndex].first, FORMATS.map { it.first }, { fmtIndex = it }, Modifier.weight(1f))
                if (sizeVisible) {
                    Text(Strings.t("dlg.size-label"), color = c.textDim, fontSize = Dimens.fontSecondary)
                    // The option indices 0..2 map directly onto SIZES_KB and sizeLabel.
                    Selector(sizeLabel(sizeIndex), (0..2).map { sizeLabel(it) }, { sizeIndex = it }, Modifier.weight(1f))
                }
            }
            // Density slider, only for formats that support more than one level.
            if (maxDensity > 1) {
                Text(
                    "${Strings.t("dlg.density")}: k=${density.toInt()}  (${Strings.t("dlg.density-stealth")} ↔ ${Strings.t("dlg.density-size")})",
                    color = c.textDim, fontSize = Dimens.fontCaption,
                )
                // steps counts the stops between the two ends, so every stop is a whole number.
                // For example, maxDensity 4 gives range 1..4 and 2 steps, which places stops at 1,
                // 2, 3 and 4.
                Slider(
                    value = density,
                    onValueChange = { density = it },
                    valueRange = 1f..maxDensity.toFloat(),
                    steps = (maxDensity - 2).coerceAtLeast(0),
                )
            }

            // Add file to existing/new drive
            ModeRadio(Strings.t("dlg.add-file-new-drive"), mode == CreateMode.NEW_FILE) { mode = CreateMode.NEW_FILE }
            ModeRadio(Strings.t("dlg.add-file-existing-drive"), mode == CreateMode.EXISTING) { mode = CreateMode.EXISTING }
            if (fileVisible) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Any MIME type can be picked; whether the file can be used is reported
                    // afterwards through carrierIssue.
                    FlatButton(Strings.t("dlg.pick-file"), onClick = { pickCarrier.launch(arrayOf("*/*")) })
                    Text(
                        if (carrierName.isEmpty()) Strings.t("dlg.no-file-selected") else carrierName,
                        color = c.textDim, fontSize = Dimens.fontSecondary, modifier = Modifier.weight(1f),
                        maxLines = 1,
                    )
                }
                // Nothing is shown until the carrier bytes have loaded. After that, the line shows
                // either the issue or the size and capacity.
                carrierBytes?.let { bytes ->
                    val issue = carrierIssue
                    if (issue != null) {
                        Text(Strings.t(carrierIssueKey(issue)), color = c.danger, fontSize = Dimens.fontCaption)
                    } else {
                        // A configurable format shows the size the user chose, such as 200 * 1024
                        // = 204800 bytes; otherwise the capacity comes from CydevikDrive for these
                        // bytes in the chosen format.
                        val capacity = if (configurable) SIZES_KB[sizeIndex] * 1024 else CydevikDrive.containerCapacity(bytes, fs)
                        Text(
                            Strings.tf("dlg.file-info", "size" to humanSize(bytes.size.toLong()), "capacity" to humanSize(capacity)),
                            color = c.textDim, fontSize = Dimens.fontCaption,
                        )
                    }
                }
            }

            // Drive password row (local-mode drives are always password-protected).
            if (accountRowVisible) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(useAccount, { useAccount = it })
                    Text(Strings.t("dlg.encrypt-account-password"), color = c.text, fontSize = Dimens.fontSecondary)
                }
            }
            // EXISTING is tested first, so it gets its own hint. accountMode is already false in
            // that mode, because the account row is hidden there.
            val hint = when {
                mode == CreateMode.EXISTING -> Strings.t("dlg.existing-password-hint")
                accountMode -> Strings.t("dlg.account-password-hint")
                else -> Strings.t("dlg.own-password-hint")
            }
            Text(hint, color = c.textDimmer, fontSize = Dimens.fontCaption)
            // The field is hidden in account mode, but ownPw keeps its text and is still passed on
            // in CreateParams.
            if (passwordVisible) {
                CydevikField(ownPw, { ownPw = it }, Strings.t("dlg.drive-password-placeholder"), password = true)
            }

            // Generating a container needs no carrier. The two file modes need loaded bytes with
            // no reported issue.
            val carrierOk = mode == CreateMode.GENERATE || (carrierBytes != null && carrierIssue == null)
            val pwOk = accountMode || ownPw.isNotEmpty()
            // The name only has to contain a non-space character; it is trimmed when the params
            // are built.
            val canCreate = name.isNotBlank() && carrierOk && pwOk

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FlatButton(Strings.t("dlg.cancel"), onClick = onDismiss, modifier = Modifier.weight(1f))
                // All fields are passed in every mode: the size is passed even when it is hidden,
                // and carrierUri and carrierBytes are passed even when they are null in GENERATE
                // mode.
                AccentButton(
                    Strings.t("dlg.create"), onClick = {
                        onConfirm(CreateParams(name.trim(), fs, mode, SIZES_KB[sizeIndex] * 1024, density.toInt(),
                            accountMode, ownPw, carrierUri, carrierBytes))
                    }, enabled = canCreate, modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * i must be 0, 1 or 2; any other value throws IndexOutOfBoundsException from the list lookup.
 */
private fun sizeLabel(i: Int): String = Strings.t(listOf("dlg.size-10", "dlg.size-50", "dlg.size-200")[i])

/**
 * Any issue code other than "empty" and "too_small" is shown as incompatible.
 */
private fun carrierIssueKey(issue: String): String = when (issue) {
    "empty" -> "dlg.carrier-empty"
    "too_small" -> "dlg.carrier-too-small"
    else -> "dlg.carrier-incompatible"
}

/**
 * The whole row and the radio button call the same onSelect, so tapping the label also selects the
 * mode.
 */
@Composable
private fun ModeRadio(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected, onSelect)
        Text(label, color = Cydevik.colors.text, fontSize = Dimens.fontSecondary)
    }
}

/** Simple themed dropdown selector (list of display strings). */
@Composable
private fun Selector(
    label: String,
    options: List<String>,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Cydevik.colors
    // Each Selector keeps its own open or closed state; only the chosen index leaves it, through
    // onSelect.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(Dimens.rowRadius)).background(c.windowBg)
                .clickable { expanded = true }.padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = c.text, fontSize = Dimens.fontBody, modifier = Modifier.weight(1f))
            Text("▾", color = c.textDim, fontSize = Dimens.fontBody)
        }
        // The menu is anchored to the Box. Tapping outside it closes the menu without calling
        // onSelect, and picking an item reports its index and then closes the menu.
        DropdownMenu(expanded, { expanded = false }) {
            options.forEachIndexed { i, opt ->
                DropdownMenuItem(text = { Text(opt) }, onClick = { onSelect(i); expanded = false })
            }
        }
    }
}
