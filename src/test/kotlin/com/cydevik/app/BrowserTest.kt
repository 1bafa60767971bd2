package com.cydevik.app

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.AnnotatedString
import com.cydevik.app.core.CydevikDrive
import com.cydevik.app.data.DriveSource
import com.cydevik.app.data.OpenDriveHolder
import com.cydevik.app.ui.browser.BrowserViewModel
import com.cydevik.app.ui.browser.FilePreview
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class BrowserTest : AppTest() {
    private fun openNew(local: Boolean = false): Uri? {
        launchSignedIn()
        val uri = createDrive(local, "Vault", "vault-pw")
        openDrive("Vault", "vault-pw", local)
        return uri
    }

    private fun inDialog(value: String) =
        rule.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(value)) }

    private fun newFolder(name: String) {
        clickIcon("add-folder")
        inDialog(name)
        click("Create")
        waitFor(name)
    }

    private fun addFile(name: String, bytes: ByteArray, fits: Boolean = true) {
        clickIcon("add-file")
        answerPicker(file(name, bytes))
        if (fits) waitFor(name)
    }

    private fun longPress(name: String) = rule.onNodeWithText(name).performTouchInput { longClick() }

    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun serverCopy(password: String = "vault-pw", path: List<String> = emptyList()) =
        CydevikDrive.open(server.drivesOf(USER).single().bytes, password, "png").use { d -> d.list(path).map { it.name } }

    @Test
    fun browsesFoldersFirstWithBreadcrumbsGridAndStatus() {
        openNew()
        newFolder("beta")
        newFolder("Alpha")
        addFile("Zed.txt", "z".toByteArray())
        addFile("a.txt", "hello".toByteArray())
        waitFor("6 B used, 50.0 KB free  ·  4 items")
        val ys = listOf("Alpha", "beta", "a.txt", "Zed.txt").map { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(ys.sorted(), ys)
        click("Alpha")
        newFolder("inner")
        click("inner")
        waitFor("0 items", substring = true)
        rule.onNode(hasText("Alpha") and hasClickAction()).performClick()
        waitFor("inner")
        clickIcon("arrow-up")
        waitFor("beta")
        clickIcon("thumbnails")
        waitForIcon("list-icons")
        rule.onNodeWithText("Zed.txt").assertExists()
    }

    @Test
    fun previewsTextOrOnlyNameAndSizeOfABinaryFile() {
        openNew()
        addFile("note.txt", "hello world".toByteArray())
        click("note.txt")
        waitFor("hello world")
        click("Close")
        addFile("blob.bin", ByteArray(64) { (it % 8).toByte() })
        click("blob.bin")
        waitFor("Binary file")
        // The row and the preview both give the size.
        assertEquals(2, rule.onAllNodesWithText("64 B").fetchSemanticsNodes().size)
    }

    @Test
    fun editsAreSavedAtOnceAndAFailingChangeShowsItsMessage() {
        openNew()
        newFolder("docs")
        until { serverCopy() == listOf("docs") }
        longPress("docs")
        click("Rename")
        inDialog("papers")
        click("Save")
        until { serverCopy() == listOf("papers") }
        addFile("big.bin", ByteArray(60 * 1024), fits = false)
        until { ShadowToast.getTextOfLatestToast() == "not enough free space on the drive" }
        newFolder("papers")
        until { ShadowToast.getTextOfLatestToast() == "that name is taken" }
        longPress("papers")
        click("Delete")
        waitGone("papers")
        until { serverCopy().isEmpty() }
        rule.onNodeWithText("big.bin").assertDoesNotExist()
    }

    @Test
    fun localDriveFileIsRewrittenAfterAChange() {
        val uri = openNew(local = true)!!
        addFile("kept.txt", "x".toByteArray())
        until {
            CydevikDrive.open(File(uri.path!!).readBytes(), "vault-pw", "png").use { d -> d.list(emptyList()).map { it.name } } ==
                listOf("kept.txt")
        }
    }

    @Test
    fun decoyPartitionHasItsOwnFilesAndOpensWithItsPassword() {
        openNew()
        addFile("real.txt", "r".toByteArray())
        clickIcon("comedy")
        type("Decoy password", "decoy-pw")
        click("Create")
        until { runCatching { serverCopy("decoy-pw") }.isSuccess }
        clickIcon("comedy")
        waitGone("real.txt")
        addFile("decoy.txt", "d".toByteArray())
        until { serverCopy("decoy-pw") == listOf("decoy.txt") }
        clickIcon("comedy")
        waitFor("real.txt")
        rule.onNodeWithText("decoy.txt").assertDoesNotExist()
        back()
        waitFor("Sign out")
        openDrive("Vault", "decoy-pw")
        waitFor("decoy.txt")
        assertTrue(runBlocking { OpenDriveHolder.use { isBaitActive } })
    }

    @Test
    fun backGoesUpThenClosesTheDrive() {
        openNew()
        newFolder("docs")
        click("docs")
        waitFor("0 items", substring = true)
        back()
        waitFor("docs")
        assertTrue(OpenDriveHolder.isMounted)
        // Closing waits for the operation that runs on the drive.
        val started = CountDownLatch(1)
        val release = CountDownLatch(1)
        val running = CoroutineScope(Dispatchers.IO).async {
            OpenDriveHolder.use { started.countDown(); release.await(); list(emptyList()).map { it.name } }
        }
        started.await()
        back()
        waitFor("Sign out")
        assertTrue(OpenDriveHolder.isMounted)
        release.countDown()
        assertEquals(listOf("docs"), runBlocking { running.await() })
        until { !OpenDriveHolder.isMounted }
    }

    @Test
    fun pathStaysInBoundsAndEntriesAreSorted() {
        launchSignedIn()
        val key = CydevikDrive.deriveKey("p", CydevikDrive.generateSalt())
        val drive = CydevikDrive.open(CydevikDrive.create(4096).use { it.createContainer(key, "txtfs") }, "p", "txt")
        listOf("b", "A").forEach { drive.createFolder(emptyList(), it) }
        listOf("c.txt", "B.txt").forEach { drive.writeFile(emptyList(), it, ByteArray(1)) }
        runBlocking { OpenDriveHolder.mount(DriveSource.Local("T", "file:///nowhere"), drive) }
        val vm = BrowserViewModel()
        until { vm.entries.size == 4 }
        assertEquals(listOf("A", "b", "B.txt", "c.txt"), vm.entries.map { it.name })
        assertFalse(vm.up())
        vm.enter("A")
        vm.goTo(5)
        assertEquals(listOf("A"), vm.path)
        vm.goTo(0)
        assertEquals(emptyList<String>(), vm.path)
        assertFalse(vm.up())
    }

    @Test
    fun previewTextRule() {
        assertEquals("hello", FilePreview("a", "hello".toByteArray()).text)
        assertNull(FilePreview("big", ByteArray(1_000_001) { 'a'.code.toByte() }).text)
        val sixIn100 = ByteArray(100) { if (it < 6) 1 else 'a'.code.toByte() }
        assertNotNull(FilePreview("six", sixIn100).text)
        assertNull(FilePreview("seven", sixIn100.also { it[6] = 2 }).text)
        assertNotNull(FilePreview("tabs", "a\tb\nc\r".toByteArray()).text)
    }
}
