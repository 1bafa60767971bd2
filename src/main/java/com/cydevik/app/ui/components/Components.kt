/*
 * Shared Compose building blocks styled from the Cydevik theme: buttons, a section header, a list
 * row, a themed text field, two prompt dialogs and a separator. Every component reads colors from
 * Cydevik.colors and sizes from Dimens at composition. The two dialogs combine CydevikField,
 * FlatButton and AccentButton, keep the typed text in remembered state, and hand it out only
 * through onConfirm. Neither dialog hides itself; the caller decides when to stop composing it
 * after onDismiss or onConfirm.
 */
package com.cydevik.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.cydevik.app.ui.icons.CydevikIcon
import com.cydevik.app.ui.icons.Ic
import com.cydevik.app.ui.theme.Dimens
import com.cydevik.app.ui.theme.Cydevik

/** Accent-filled button; dimmed when disabled. */
@Composable
fun AccentButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val c = Cydevik.colors
    // Clip comes before background and clickable so the fill and the ripple follow the rounded
    // corners, and padding comes last so the whole padded area is tappable. When disabled, the
    // fill drops to 40% alpha and clickable(enabled = false) ignores taps.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(Dimens.rowRadius))
            .background(if (enabled) c.accent else c.accent.copy(alpha = 0.4f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label stays white in both states; only the background shows that the button is
        // disabled.
        Text(text, color = Color.White, fontSize = Dimens.fontBody, fontWeight = FontWeight.SemiBold)
    }
}

/** Flat text button with slightly rounded corners. */
@Composable
fun FlatButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color? = null,
    onClick: () -> Unit,
) {
    val c = Cydevik.colors
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A null color falls back to the theme's text color, so callers pass a color only to
        // override it, for example for a destructive action.
        Text(text, color = color ?: c.text, fontSize = Dimens.fontSecondary)
    }
}

/** Uppercase section header with optional vector icon and trailing "+" action. */
@Composable
fun SectionHeader(
    label: String,
    modifier: Modifier = Modifier,
    icon: String? = null,
    onAdd: (() -> Unit)? = null,
) {
    val c = Cydevik.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 14.dp, top = 8.dp, end = 8.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon string goes straight to CydevikIcon, and the same call with Ic.ADD draws the
        // "+" below.
        if (icon != null) CydevikIcon(icon, size = 16.dp)
        // weight(1f) makes the label take all the width the icon and action leave, which pushes
        // the "+" box to the row's end.
        Text(
            label.uppercase(),
            modifier = Modifier.weight(1f),
            color = c.textDim,
            fontSize = Dimens.fontCaption,
            fontWeight = FontWeight.SemiBold,
        )
        // The 28dp tappable box exists only when onAdd is given, so headers without an action keep
        // their height set by the text alone.
        if (onAdd != null) {
            Box(
                modifier = Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).clickable(onClick = onAdd),
                contentAlignment = Alignment.Center,
            ) {
                CydevikIcon(Ic.ADD, size = 18.dp)
            }
        }
    }
}

/** List row: leading + (title / subtitle) + trailing. Tap and long-press supported. */
@Composable
fun ListRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
) {
    val c = Cydevik.colors
    // With neither handler set, the row gets no clickable modifier, so it shows no ripple and does
    // not react to touch.
    val clickModifier = if (onClick == null && onLongClick == null) {
        Modifier
    } else {
        // combinedClickable needs a non-null onClick, so the nullable handler is wrapped. If only
        // onLongClick is given, a tap still ripples but does nothing. remember(onClick) rebuilds
        // the wrapper only when onClick changes.
        Modifier.combinedClickable(onClick = remember(onClick) { { onClick?.invoke() } }, onLongClick = onLongClick)
    }
    // The outer 8dp padding sits before clip, so the rounded tap area is inset from the list
    // edges. The inner padding keeps the content away from that rounded edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .clip(RoundedCornerShape(Dimens.rowRadius))
            .then(clickModifier)
            .padding(horizontal = 8.dp, vertical = Dimens.driveRowVPad),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        leading?.invoke()
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Titles and subtitles are limited to one line, so long text is cut at the row width.
            Text(title, color = c.text, fontSize = Dimens.fontBody, maxLines = 1)
            if (subtitle != null) Text(subtitle, color = c.textDim, fontSize = Dimens.fontCaption, maxLines = 1)
        }
        // The trailing slot follows the weighted column, so it sits at the row's end however long
        // the title is.
        trailing?.invoke()
    }
}

/** Themed single-line text field with floating label. */
@Composable
fun CydevikField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    val c = Cydevik.colors
    // fillMaxWidth is applied after the caller's modifier, so the field always spans its parent's
    // width.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label, fontSize = Dimens.fontSecondary) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = keyboardOptions,
        shape = RoundedCornerShape(Dimens.rowRadius),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = c.accent,
            unfocusedBorderColor = c.sep,
            focusedContainerColor = c.windowBg,
            unfocusedContainerColor = c.windowBg,
            cursorColor = c.accent,
        ),
        textStyle = LocalTextStyle.current.copy(fontSize = Dimens.fontBody),
    )
}

/** Password prompt dialog. */
@Composable
fun PasswordDialog(
    title: String,
    placeholder: String,
    confirmText: String,
    cancelText: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val c = Cydevik.colors
    // The password starts empty whenever the dialog enters composition. Plain remember keeps it
    // across recompositions but not across a configuration change.
    var pw by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(Dimens.cardRadius))
                .background(c.sidebarBg)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(title, color = c.text, fontSize = Dimens.fontHeading, fontWeight = FontWeight.Bold)
            CydevikField(value = pw, onValueChange = { pw = it }, label = placeholder, password = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FlatButton(cancelText, modifier = Modifier.weight(1f), onClick = onDismiss)
                // Confirm is enabled for any non-empty input, so a password made only of spaces
                // passes, and it is sent untrimmed.
                AccentButton(confirmText, modifier = Modifier.weight(1f), enabled = pw.isNotEmpty(), onClick = { onConfirm(pw) })
            }
        }
    }
}

/** Name prompt dialog with the same panel style as [PasswordDialog]. */
@Composable
fun NameDialog(
    title: String,
    confirmText: String,
    cancelText: String,
    initial: String = "",
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val c = Cydevik.colors
    // initial is read only on first composition; later changes to it are ignored because remember
    // has no key.
    var value by remember { mutableStateOf(initial) }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(Dimens.cardRadius))
                .background(c.sidebarBg)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(title, color = c.text, fontSize = Dimens.fontHeading, fontWeight = FontWeight.Bold)
            // The dialog title doubles as the field label.
            CydevikField(value = value, onValueChange = { value = it }, label = title)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FlatButton(cancelText, modifier = Modifier.weight(1f), onClick = onDismiss)
                // isNotBlank keeps the button disabled for input like "   ", and trim sends "
                // docs " as "docs". Unlike PasswordDialog, the name always reaches onConfirm
                // without surrounding whitespace.
                AccentButton(confirmText, modifier = Modifier.weight(1f), enabled = value.isNotBlank(), onClick = { onConfirm(value.trim()) })
            }
        }
    }
}

/** 1dp separator line. */
@Composable
fun Separator(modifier: Modifier = Modifier) {
    // A full-width 1dp line in the theme's separator color; callers add their own spacing through
    // the modifier.
    Box(modifier = modifier.fillMaxWidth().height(1.dp).background(Cydevik.colors.sep))
}
