/*
 * Copies the flowixsql.jar bundled on the classpath to the given path, replacing any existing
 * file.
 */
package com.pririvo.flowixsql.configuration

import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

class ResourceServerInstaller : ServerInstaller {

    override fun install(jarPath: String) {
        // A missing resource throws rather than leaving an empty file.
        val inputStream = javaClass.classLoader.getResourceAsStream("flowixsql.jar")
            ?: throw IllegalStateException("Resource flowixsql.jar not found")

        inputStream.use {
            Files.copy(it, Paths.get(jarPath), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
