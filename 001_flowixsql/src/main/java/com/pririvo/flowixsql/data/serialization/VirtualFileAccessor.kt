/*
 * Reads and writes local files through the IntelliJ virtual file system so that open editor
 * documents see the same content. Reading returns the document text, while creating and writing
 * run as write commands on ProjectContext.project, which must be set first. Missing files,
 * directories or documents throw IllegalStateException through error().
 */
package com.pririvo.flowixsql.data.serialization

import com.pririvo.flowixsql.ProjectContext
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.nio.file.Paths

class VirtualFileAccessor: FileAccessor {

    override fun getContent(path: Path): String {
        val file = path.toFile()
        // Refreshing first finds files created on disk since the VFS last looked.
        val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)
            ?: error("file not found: $file")
        val document = FileDocumentManager.getInstance().getDocument(virtualFile)
        return document?.text?: error("document not found $file")
    }

    override fun createFile(path: String, fileName: String): Path {
        var ret: Path? = null
        // IntelliJ allows VFS and document changes only inside a write action.
        WriteCommandAction.runWriteCommandAction(ProjectContext.project) {
            val virtualPath = LocalFileSystem.getInstance().findFileByPath(path) ?: error("path $path not found")
            ret = virtualPath.createChildData(this, fileName).toNioPath()
        }
        // Falls back to an empty path if the action left ret unset.
        return ret ?: Paths.get("")
    }

    override fun createDirs(fullPath: String): Path {
        val path = super.createDirs(fullPath)
        // make the new directories visible to the virtual file system
        LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)
        return path
    }

    override fun writeContentToFile(path: Path, content: String) {
        println(content)
        WriteCommandAction.runWriteCommandAction(ProjectContext.project) {
            val virtualFile = LocalFileSystem.getInstance().findFileByPath(path.toString()) ?: error("path $path not found")
            val document = FileDocumentManager.getInstance().getDocument(virtualFile)
            // Files with a text document are edited through it so open editors update, and others
            // get raw UTF-8 bytes.
            if (document != null) {
                document.setText(content)
            } else {
                virtualFile.setBinaryContent(content.toByteArray(StandardCharsets.UTF_8))
            }
        }
    }

}
