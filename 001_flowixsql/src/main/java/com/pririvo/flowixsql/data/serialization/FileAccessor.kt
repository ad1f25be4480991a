/*
 * Abstracts reading, creating and writing files behind one interface; only directory creation has
 * a default, built on java.nio Files.
 */
package com.pririvo.flowixsql.data.serialization

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

interface FileAccessor {
    fun getContent(path: Path): String

    fun createFile(path: String, fileName: String): Path

    fun createDirs(fullPath: String): Path {
        return Files.createDirectories(
            Paths.get(fullPath)
        )
    }

    fun writeContentToFile(path: Path, content: String)
}
