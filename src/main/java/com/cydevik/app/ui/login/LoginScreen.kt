/*
 * Renders a centered login card whose state lives in LoginViewModel. The environment selector,
 * login field and password field write straight back into the view model. An error banner appears
 * while vm.error is non-null, and the button calls vm.submit with the onLoggedIn callback.
 * EnvSelector is a private segmented row that highlights the option equal to the selected env and
 * reports taps through a lambda, which the parent forwards to vm.selectEnv. The button is disabled
 * while vm.loading is true, so no second submit can start from this screen during a request.
 */
package com.cydevik.app.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cydevik.app.i18n.Strings
import com.cydevik.app.net.ServerSettings
import com.cydevik.app.ui.components.AccentButton
import com.cydevik.app.ui.components.CydevikField
import com.cydevik.app.ui.theme.Dimens
import com.cydevik.app.ui.theme.Cydevik

/** Full-screen login card with environment selector, credentials and submit button. */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit, vm: LoginViewModel = viewModel()) {
    val c = Cydevik.colors
    Box(
        Modifier.fillMaxSize().background(c.windowBg).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .widthIn(max = 380.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(Dimens.cardRadius))
                .background(c.sidebarBg)
                .border(1.dp, c.sep, RoundedCornerShape(Dimens.cardRadius))
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Cydevik", color = c.text, fontSize = Dimens.fontBrand, fontWeight = FontWeight.Bold)
            Text(Strings.t("dlg.login-title"), color = c.textDim, fontSize = Dimens.fontSecondary)

            // The selector gets the current env and the full list from the view model. Taps only
            // change state through selectEnv, so the highlight follows vm.env on the next
            // recomposition.
            EnvSelector(vm.env, vm.environments) { vm.selectEnv(it) }

            // KeyboardType.Email only changes the soft keyboard layout; it does not validate what
            // is typed.
            CydevikField(
                vm.login, { vm.login = it }, Strings.t("dlg.login-placeholder"),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            CydevikField(
                vm.password, { vm.password = it }, Strings.t("dlg.password-placeholder"), password = true,
            )
            // The banner exists only while vm.error is non-null, so a null error removes it and
            // leaves no empty gap in the spaced column.
            vm.error?.let {
                Text(
                    it,
                    color = Color.White,
                    fontSize = Dimens.fontSecondary,
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(Dimens.rowRadius))
                        .background(c.danger)
                        .padding(horizontal = 11.dp, vertical = 8.dp),
                )
            }
            // onLoggedIn is handed to submit rather than called here, so the view model decides
            // when navigation happens.
            AccentButton(
                Strings.t("dlg.login"),
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.loading,
                onClick = { vm.submit(onLoggedIn) },
            )
        }
    }
}

/**
 * Each option has weight 1f, so the segments share the row width equally; with three envs each
 * gets a third of the width left after the two 2.dp gaps. The active segment is filled with
 * windowBg over the rowHover track, and its text switches from textDim to text.
 */
@Composable
private fun EnvSelector(
    selected: ServerSettings.Env,
    options: List<ServerSettings.Env>,
    onSelect: (ServerSettings.Env) -> Unit,
) {
    val c = Cydevik.colors
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.rowRadius))
            .background(c.rowHover)
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEach { env ->
            val active = env == selected
            // clip comes before background and clickable, so the fill and the press ripple both
            // stay inside the 6.dp rounded shape. The vertical padding is applied after clickable,
            // so it counts as part of the tap area.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (active) c.windowBg else Color.Transparent)
                    .clickable { onSelect(env) }
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    env.label,
                    color = if (active) c.text else c.textDim,
                    fontSize = Dimens.fontSecondary,
                )
            }
        }
    }
}
