/*
 * Checks what opening the tool window does to a project folder: with no config of its own, the
 * plugin writes a default one, creates the mocks and traces folders, copies the server JAR,
 * excludes .flowixsql from the module and enables only Run, while a broken config yields an error
 * notification and no JAR.
 */
package com.pririvo.flowixsql

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.roots.ModuleRootManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class InstallTest {
    @TempDir
    lateinit var dir: Path
    private var ide: Ide? = null

    @AfterEach
    fun close() {
        ide?.close()
    }

    @Test
    fun toolWindowOpensOnAFreshProjectAndInstallsTheServer() {
        // config = null leaves .flowixsql absent, so the plugin's own install runs.
        val ide = Ide(dir).also { ide = it }.open(config = null)
        val flowix = dir.resolve(".flowixsql")
        assertEquals(FLOWIX_DEFAULT_CONFIG.trimIndent(), Files.readString(flowix.resolve("flowixsql.yaml")))
        assertTrue(Files.isDirectory(flowix.resolve("mocks")))
        assertTrue(Files.isDirectory(flowix.resolve("traces")))
        // The installed JAR must equal the built one byte for byte; the path is relative to the
        // working directory, so 002_pririvo must be built first.
        assertArrayEquals(Files.readAllBytes(Path.of("../002_pririvo/target/flowixsql.jar")), Files.readAllBytes(flowix.resolve("flowixsql.jar")))
        assertTrue("INFORMATION: Created .flowixsql" in ide.notifications, ide.notifications.toString())
        val module = ModuleManager.getInstance(ide.project).modules.single()
        assertEquals(listOf(flowix.toString()), ModuleRootManager.getInstance(module).excludeRoots.map { it.path })
        // only Run makes sense before the server runs
        assertTrue(ide.enabled("Run"))
        assertFalse(ide.enabled("Stop"))
        assertFalse(ide.enabled("Start Trace"))
        assertFalse(ide.enabled("Stop Trace"))
    }

    @Test
    fun aBrokenConfigurationGivesAnErrorAndNoServer() {
        // The unclosed bracket makes the YAML unparseable.
        val ide = Ide(dir).also { ide = it }.open(config = "targetHost: [localhost\n")
        assertTrue("ERROR: Could not load configuration" in ide.notifications, ide.notifications.toString())
        assertFalse(Files.exists(dir.resolve(".flowixsql/flowixsql.jar")))
    }
}
