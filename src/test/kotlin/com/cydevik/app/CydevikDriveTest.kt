package com.cydevik.app

import com.cydevik.app.core.CydevikDrive
import com.cydevik.stubs.CydevikRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(CydevikRunner::class)
class CydevikDriveTest {
    private val key = CydevikDrive.deriveKey("pw", CydevikDrive.generateSalt())
    private val container = CydevikDrive.create(4096).use { it.createContainer(key, "txtfs") }

    @Test
    fun listTurnsEntriesIntoFoldersAndFilesWithSizeAndTimes() {
        CydevikDrive.open(container, "pw", "txt").use { drive ->
            drive.createFolder(emptyList(), "docs")
            drive.writeFile(listOf("docs"), "a.txt", "hello".toByteArray())
            Thread.sleep(5)
            drive.writeFile(listOf("docs"), "a.txt", "hello!".toByteArray())
            val docs = drive.list(emptyList()).single()
            assertEquals("docs" to true, docs.name to docs.isDir)
            val file = drive.list(listOf("docs")).single()
            assertEquals(Triple("a.txt", false, 6L), Triple(file.name, file.isDir, file.size))
            assertTrue(file.modifiedAt > file.createdAt && file.createdAt > 1_600_000_000_000)
        }
    }

    @Test
    fun openWithWrongPasswordOrNoDriveThrowsIllegalArgument() {
        assertThrows(IllegalArgumentException::class.java) { CydevikDrive.open(container, "nope", "txt") }
        assertThrows(IllegalArgumentException::class.java) { CydevikDrive.open("plain text".toByteArray(), "pw", "txt") }
        CydevikDrive.open(container, key, "txt").close()
    }

    @Test
    fun callsOnAClosedDriveThrowAndASecondCloseIsHarmless() {
        val drive = CydevikDrive.open(container, "pw", "txt")
        drive.close()
        assertThrows(IllegalStateException::class.java) { drive.list(emptyList()) }
        assertThrows(IllegalStateException::class.java) { drive.buffer() }
        drive.close()
    }
}
