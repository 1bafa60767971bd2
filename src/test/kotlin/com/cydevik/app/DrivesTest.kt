/*
 * Drives the drives list and create dialog through Compose and Robolectric against the AppTest
 * server, then checks what the screen shows and what the server, LocalStore, OpenDriveHolder and
 * the token store end up holding. Account drives are made through the dialog or directly through
 * DriveRepository. Local drives are made through the second add icon. CydevikDrive builds or opens
 * containers to prove that the stored bytes are real drives. Several tests close the scenario,
 * change server or store state and launch again, so the list then reflects what the app loads at
 * start rather than live updates.
 */
package com.cydevik.app

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cydevik.app.core.CydevikDrive
import com.cydevik.app.data.DriveRepository
import com.cydevik.app.data.LocalDrive
import com.cydevik.app.data.LocalStore
import com.cydevik.app.data.OpenDriveHolder
import com.cydevik.app.ui.drives.fsForExtension
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

class DrivesTest : AppTest() {
    /**
     * Returns the bytes of a new container keyed from the password and a fresh salt that the
     * caller never keeps. The bytes are later checked through the app, or through the
     * CydevikDrive.open overload that takes the password itself.
     */
    private fun container(password: String, fs: String = "txtfs") =
        CydevikDrive.create(2048).use { it.createContainer(CydevikDrive.deriveKey(password, CydevikDrive.generateSalt()), fs) }

    /**
     * The Pick file button must start the picker before answerPicker can hand it the file.
     */
    private fun pick(name: String, bytes: ByteArray) {
        click("Pick file")
        answerPicker(file(name, bytes))
    }

    @Test
    fun listsAccountAndLocalDrivesOrTheHintOrTheError() {
        launchSignedIn()
        waitFor("No drives yet")
        // The first launch is closed before the drives are added, so the next launch has to load
        // them when it starts.
        scenario.close()
        server.createDrive(USER, "Alpha", "pngfs", "", "", true, ByteArray(4))
        server.createDrive(USER, "Beta", "wavfs", "", "", false, ByteArray(4))
        LocalStore.add(LocalDrive("Gamma", file("g.txt", ByteArray(1)).toString(), "txtfs"))
        launch()
        waitFor("Beta")
        listOf("Alpha", "PNG", "WAV", "Gamma").forEach { rule.onNodeWithText(it).assertExists() }
        // The three drives differ in usesAccountPassword and in being local, and each of these
        // three icon descriptions must appear at least once.
        listOf("secure-cloud", "cloud", "box").forEach {
            assertTrue(rule.onAllNodesWithContentDescription(it).fetchSemanticsNodes().isNotEmpty())
        }
        rule.onNodeWithText("No drives yet").assertDoesNotExist()
        scenario.close()
        // With the server stopped, the next launch cannot list account drives and must show a
        // connection error instead.
        server.stop()
        launch()
        waitFor("Failed to connect", substring = true)
    }

    @Test
    fun createsAccountDrivesInEachMode() {
        launchSignedIn()
        clickIcon("add")
        type("Drive name", "Family")
        click("Create")
        waitFor("Family")
        // single() also fails if the dialog made more than one drive.
        val family = server.drivesOf(USER).single()
        assertTrue(family.usesAccountPassword)
        // The default mode stores a png-format container whose key comes from the account password
        // and the salt the server kept.
        CydevikDrive.open(family.bytes, CydevikDrive.deriveKey(PASSWORD, family.salt), "png").close()

        clickIcon("add")
        type("Drive name", "Song")
        click("New drive inside a file")
        pick("cover.wav", wav())
        waitFor("capacity", substring = true)
        // Turning the toggle off makes the drive use its own password and brings up the password
        // field that is typed into next.
        rule.onNode(isToggleable()).performClick()
        type("Drive password", "song-pw")
        click("Create")
        waitFor("Song")
        // last() works because drivesOf sorts drives in the order they were made.
        val song = server.drivesOf(USER).last()
        assertEquals("wavfs" to false, song.fsType to song.usesAccountPassword)
        CydevikDrive.open(song.bytes, "song-pw", "wav").close()

        val existing = container("old-pw")
        clickIcon("add")
        type("Drive name", "Old")
        click("Existing drive file")
        pick("old.txt", existing)
        waitFor("old.txt")
        type("Drive password", "old-pw")
        click("Create")
        waitFor("Old")
        // The existing-file mode uploads the picked container byte for byte.
        assertArrayEquals(existing, server.drivesOf(USER).last().bytes)
    }

    @Test
    fun pickedCarrierSetsTheFormatAndShowsItsSizeOrProblem() {
        launchSignedIn()
        clickIcon("add")
        type("Drive name", "X")
        click("New drive inside a file")
        pick("song.wav", wav(8224))
        // 8224 / 1024 ≈ 8.03, which is shown as 8.0 KB. The .wav name also selects the WAV format.
        waitFor("File 8.0 KB, capacity 1.0 KB")
        rule.onNodeWithText("WAV").assertExists()
        rule.onNodeWithText("Create").assertIsEnabled()
        // Each bad file replaces the earlier good pick and must turn Create off again. The .flac
        // case is 4 + 20 = 24 bytes.
        for ((name, bytes, problem) in listOf(
            Triple("empty.png", ByteArray(0), "The file is empty"),
            Triple("tiny.flac", "fLaC".toByteArray() + ByteArray(20), "The file is too small"),
            Triple("fake.bmp", ByteArray(4096) { 7 }, "The file does not fit this format"),
        )) {
            pick(name, bytes)
            waitFor(problem)
            rule.onNodeWithText("Create").assertIsNotEnabled()
        }
    }

    @Test
    fun createsLocalDrivesThatStayAfterRestart() {
        launchSignedIn()
        val made = createDrive(local = true, "Diary", "diary-pw")!!
        // The local drive is a png-format container written to the file that the helper returned.
        CydevikDrive.open(File(made.path!!).readBytes(), "diary-pw", "png").close()
        val existing = file("kept.txt", container("kept-pw"))
        // Index 1 is the add icon that these tests use for local drives.
        clickIcon("add", 1)
        type("Drive name", "Kept")
        click("Existing drive file")
        click("Pick file")
        answerPicker(existing)
        waitFor("kept.txt")
        type("Drive password", "kept-pw")
        click("Create")
        waitFor("Kept")
        // The picker's answer still makes the drive when the app was recreated while it was open.
        clickIcon("add", 1)
        type("Drive name", "Turned")
        type("Drive password", "turned-pw")
        click("Create")
        // The pending picker request is captured before the recreate, so its request code can be
        // answered on the new activity's registry.
        lateinit var picker: ShadowActivity.IntentForResult
        scenario.onActivity { picker = shadowOf(it).nextStartedActivityForResult }
        scenario.recreate()
        val turned = file("Turned.png", ByteArray(0))
        scenario.onActivity { it.activityResultRegistry.dispatchResult(picker.requestCode, Activity.RESULT_OK, Intent().setData(turned)) }
        waitFor("Turned")
        scenario.close()
        launch()
        waitFor("Diary")
        waitFor("Kept")
        // LocalStore keeps entries in the order they were added, and that order lasts across
        // launches: Diary, Kept, then Turned.
        assertEquals(listOf(made.toString(), existing.toString(), turned.toString()), LocalStore.list().map { it.uri })
    }

    @Test
    fun opensAccountDriveWithItsKeyAtOnceOrWithItsPassword() {
        val salt = CydevikDrive.generateSalt()
        val key = CydevikDrive.deriveKey("vault-pw", salt)
        launchSignedIn()
        val bytes = CydevikDrive.create(2048).use { it.createContainer(key, "bmpfs") }
        // The drive is made through the repository rather than the dialog, with
        // usesAccountPassword false, so opening it first needs its own password.
        val drive = runBlocking { DriveRepository().create("Vault", "bmpfs", salt, false, bytes).getOrThrow() }
        waitFor("Vault")
        click("Vault")
        type("Drive password", "wrong")
        click("Open")
        until { ShadowToast.getTextOfLatestToast() != null }
        // A wrong password shows exactly this toast text and leaves nothing mounted.
        assertEquals("openDrive returned null pointer", ShadowToast.getTextOfLatestToast())
        assertFalse(OpenDriveHolder.isMounted)
        openDrive("Vault", "vault-pw")
        assertEquals("Vault", OpenDriveHolder.title)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Sign out")
        // The server sends key_shared only to sockets that are already open, so the test first
        // waits for the app's socket.
        until { server.socketsOf(USER) == 1 }
        server.shareKey(USER, drive.id, key)
        until { com.cydevik.app.net.Net.tokenStore.keyFor(drive.id) == key }
        // Once the token store holds the shared key, clicking the drive opens it without a
        // password prompt, which the add-folder icon shows.
        click("Vault")
        waitForIcon("add-folder")
        assertTrue(OpenDriveHolder.isMounted)
    }

    @Test
    fun opensAndRemovesLocalDrives() {
        launchSignedIn()
        val uri = createDrive(local = true, "Pocket", "pocket-pw")!!
        openDrive("Pocket", "pocket-pw", local = true)
        assertEquals("Pocket", OpenDriveHolder.title)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Pocket")
        clickIcon("close")
        waitGone("Pocket")
        assertTrue(LocalStore.list().isEmpty())
        // Removing a local drive drops it from LocalStore but leaves the file and its bytes in
        // place.
        assertTrue(File(uri.path!!).length() > 0)
    }

    @Test
    fun createDialogShowsAndEnablesByItsRules() {
        launchSignedIn()
        clickIcon("add")
        rule.onNodeWithText("Create").assertIsNotEnabled()
        type("Drive name", "N")
        // Account password: no password field, and Create is ready.
        rule.onNodeWithText("Drive password").assertDoesNotExist()
        rule.onNodeWithText("Create").assertIsEnabled()
        // Turning off the account password requires a password before Create is enabled again.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Create").assertIsNotEnabled()
        type("Drive password", "p")
        rule.onNodeWithText("Create").assertIsEnabled()
        // A carrier mode waits for its file; an existing drive always asks for its own password.
        click("New drive inside a file")
        rule.onNodeWithText("Create").assertIsNotEnabled()
        click("Existing drive file")
        rule.onNodeWithText("Use the account password").assertDoesNotExist()
        rule.onNodeWithText("The drive's password, to check that it opens.").assertExists()
        click("Cancel")
        // The local add dialog offers no account-password option and shows the password field at
        // once.
        clickIcon("add", 1)
        rule.onNodeWithText("Use the account password").assertDoesNotExist()
        rule.onNodeWithText("Drive password").assertExists()
    }

    @Test
    fun formatFollowsTheExtension() {
        // Matching ignores case (PNG, Pdf), and tif and tiff map to the same format. Unknown or
        // empty extensions give null.
        assertEquals(listOf("pngfs", "tifffs", "tifffs", "aifffs", "flacfs", "txtfs", "pdffs", "bmpfs", "wavfs"),
            listOf("PNG", "tif", "tiff", "aif", "flac", "txt", "Pdf", "bmp", "wav").map { fsForExtension(it) })
        assertNull(fsForExtension("jpg"))
        assertNull(fsForExtension(""))
    }

    @Test
    fun serverReadsTheCreateHeaderFields() {
        launchSignedIn()
        val bytes = container("p")
        // Größe checks that a non-ASCII name survives the UTF-8 BSON header. This call takes no
        // key, so the stored key is empty.
        runBlocking { DriveRepository().create("Größe", "txtfs", "c2FsdA==", true, bytes).getOrThrow() }
        val stored = server.drivesOf(USER).single()
        assertEquals(listOf("Größe", "txtfs", "c2FsdA==", ""), listOf(stored.name, stored.fsType, stored.salt, stored.key))
        assertTrue(stored.usesAccountPassword)
        assertArrayEquals(bytes, stored.bytes)
    }
}
