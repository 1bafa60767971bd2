/*
 * Builds the app's navigation graph and wires each screen's callbacks to route changes. The start
 * screen is drives when the token store reports a login, otherwise login. The theme toggle
 * callback is passed through to the drives and settings screens.
 */
package com.cydevik.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.cydevik.app.net.Net
import com.cydevik.app.ui.browser.BrowserScreen
import com.cydevik.app.ui.drives.DrivesScreen
import com.cydevik.app.ui.login.LoginScreen
import com.cydevik.app.ui.settings.SettingsScreen

@Composable
fun CydevikNav(onToggleTheme: () -> Unit, navController: NavHostController = rememberNavController()) {
    val start = if (Net.tokenStore.isLoggedIn) Routes.DRIVES else Routes.LOGIN
    NavHost(navController = navController, startDestination = start) {
        composable(Routes.LOGIN) {
            // Popping login inclusively before showing drives removes it from the back stack, so
            // Back from drives cannot return to the login form; logout does the same with drives.
            LoginScreen(onLoggedIn = {
                navController.navigate(Routes.DRIVES) { popUpTo(Routes.LOGIN) { inclusive = true } }
            })
        }
        composable(Routes.DRIVES) {
            DrivesScreen(
                onNavigateBrowser = { navController.navigate(Routes.BROWSER) },
                onLoggedOut = {
                    navController.navigate(Routes.LOGIN) { popUpTo(Routes.DRIVES) { inclusive = true } }
                },
                onToggleTheme = onToggleTheme,
                onOpenSettings = { navController.navigate(Routes.SETTINGS) },
            )
        }
        composable(Routes.BROWSER) {
            // Browser and settings are pushed on top of drives, so popping the back stack returns
            // there.
            BrowserScreen(onBack = { navController.popBackStack() })
        }
        composable(Routes.SETTINGS) {
            SettingsScreen(onBack = { navController.popBackStack() }, onToggleTheme = onToggleTheme)
        }
    }
}
