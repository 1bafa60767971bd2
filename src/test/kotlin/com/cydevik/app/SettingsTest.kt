/*
 * Checks that theme and language choices take effect at once and survive restarts through
 * SharedPreferences. It also checks that the settings screen stores the server choice, and that
 * Strings falls back, fills placeholders and picks plural forms.
 */
package com.cydevik.app

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import com.cydevik.app.i18n.Strings
import com.cydevik.app.net.Net
import com.cydevik.app.net.ServerSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class SettingsTest : AppTest() {
    /**
     * The preferences are read afresh on each use, so every check sees the values the app last
     * committed.
     */
    private val ui get() = app.getSharedPreferences("ui", Context.MODE_PRIVATE)

    @Test
    fun themeSwitchesAtOnceIsKeptAndOtherwiseFollowsTheSystem() {
        launchSignedIn()
        clickIcon("night")
        waitForIcon("afternoon")
        assertTrue(ui.getBoolean("dark", false))
        clickIcon("setting")
        click("🌙")
        waitFor("☀️")
        assertFalse(ui.getBoolean("dark", true))
        scenario.close()
        // With the app closed, a saved dark choice must win at the next launch. Clearing it leaves
        // the +night system qualifier to decide the theme.
        ui.edit().putBoolean("dark", true).commit()
        launch()
        waitForIcon("afternoon")
        scenario.close()
        ui.edit().clear().commit()
        RuntimeEnvironment.setQualifiers("+night")
        launch()
        waitForIcon("afternoon")
    }

    @Test
    fun languageMenusListDictionariesAndSwitchAtOnce() {
        launchSignedIn()
        click("🌐 EN")
        waitFor("Русский")
        rule.onNodeWithText("English").assertExists()
        rule.onNodeWithText("Polski").assertDoesNotExist()
        click("Русский")
        waitFor("Диски")
        rule.onNodeWithText("Выйти").assertExists()
        // Reloading from storage proves the language choice was saved, not just applied.
        Strings.init(app)
        assertEquals("ru", Strings.getLang())
        clickIcon("setting")
        waitFor("Настройки")
        click("Русский")
        click("English")
        waitFor("Settings")
    }

    @Test
    fun settingsScreenChoosesTheServerShowsTheVersionAndGoesBack() {
        launchSignedIn()
        clickIcon("setting")
        waitFor("Version")
        rule.onNodeWithText("0.8.47 (mobile)").assertExists()
        click("Local (dev)")
        click("Production")
        waitFor("Production")
        // A new ServerSettings reads the saved choice, so this checks that the choice was stored.
        assertEquals(ServerSettings.Env.PROD, ServerSettings(app).env)
        click("Production")
        click("Local (dev)")
        until { Net.serverSettings.env == ServerSettings.Env.DEV }
        clickIcon("arrow-up")
        waitFor("Sign out")
    }

    @Test
    fun stringsFallBackFillPlaceholdersAndPickPluralForms() {
        Strings.setLang("ru")
        // Under ru, a key missing from the dictionary comes back in English, and an unknown key
        // comes back as itself.
        assertEquals("{n} items", Strings.t("browser.items.other"))
        assertEquals("no.such.key", Strings.t("no.such.key"))
        // Only placeholders given a value are filled: {who} has no value and {y is never closed,
        // so both stay as written.
        assertEquals("a 1 b {who} c {y", Strings.tf("a {x} b {who} c {y", "x" to 1))
        // Russian plural forms follow the last digits: 1 and 21 take one form, 3 and 22 another,
        // and 5, 11 and 112 the third, because numbers ending in 11 or 12 count as many.
        assertEquals(listOf("1 объект", "21 объект", "3 объекта", "22 объекта", "5 объектов", "11 объектов", "112 объектов"),
            listOf(1, 21, 3, 22, 5, 11, 112).map { Strings.tn("browser.items", it) })
        Strings.setLang("en")
        assertEquals(listOf("0 items", "1 item", "2 items"), listOf(0, 1, 2).map { Strings.tn("browser.items", it) })
        // pl has no dictionary (Polski is not offered above), so init falls back to en.
        app.getSharedPreferences("i18n", Context.MODE_PRIVATE).edit().putString("lang", "pl").commit()
        Strings.init(app)
        assertEquals("en", Strings.getLang())
    }
}
