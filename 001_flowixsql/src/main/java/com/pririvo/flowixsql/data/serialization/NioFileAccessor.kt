/*
 * Implements FileAccessor with java.nio Files, reading and writing whole files as UTF-8 strings.
 */
package com.pririvo.flowixsql.data.serialization

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class NioFileAccessor : FileAccessor {
    override fun getContent(path: Path): String {
        return Files.readString(path)
    }

    override fun createFile(path: String, fileName: String): Path {
        // Fails if the file already exists, whereas writeContentToFile creates or overwrites.
        return Files.createFile(Paths.get(path).resolve(fileName))
    }

    override fun writeContentToFile(path: Path, content: String) {
        Files.writeString(path, content)
    }
}
