/*
 * Checks the plugin fetching the server JAR over HTTP: a local HttpServer serves the built JAR on
 * the /file context, a project opened then must hold an identical copy, and once the handler
 * answers 404 a second project gets an error notification and no JAR file.
 */
package com.pririvo.flowixsql

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path

/** Runs with FX_NETWORK_INSTALLER set and JAR_LOCATION_HOST:JAR_LOCATION_PORT at localhost:18765 (see the pom). */
class NetworkInstallTest {
    @TempDir
    lateinit var dir: Path
    private val ides = mutableListOf<Ide>()

    @AfterEach
    fun close() = ides.forEach(Ide::close)

    @Test
    fun theJarIsFetchedOverHttpAndAFailedFetchLeavesNoJar() {
        val jar = Files.readAllBytes(Path.of("../002_pririvo/target/flowixsql.jar"))
        var available = true
        // The port comes from JAR_LOCATION_PORT; without that variable the test fails here at
        // once.
        val server = HttpServer.create(InetSocketAddress("localhost", System.getenv("JAR_LOCATION_PORT").toInt()), 0)
        server.createContext("/file") { exchange ->
            if (available) {
                exchange.sendResponseHeaders(200, jar.size.toLong())
                exchange.responseBody.use { it.write(jar) }
            } else {
                // A length of -1 means a response with no body.
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.start()
        try {
            // Separate subfolders give each IDE a fresh .flowixsql, so each one installs.
            val fetched = Ide(dir.resolve("fetched")).also(ides::add).open(config = null)
            assertArrayEquals(jar, Files.readAllBytes(fetched.dir.resolve(".flowixsql/flowixsql.jar")))

            // The handler reads this flag per request, so the next IDE's fetch gets 404.
            available = false
            val failed = Ide(dir.resolve("failed")).also(ides::add).open(config = null)
            val jarPath = failed.dir.resolve(".flowixsql/flowixsql.jar")
            assertTrue("ERROR: Failed to load a server JAR file to path: $jarPath" in failed.notifications, failed.notifications.toString())
            assertFalse(Files.exists(jarPath))
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0)
        }
    }
}
