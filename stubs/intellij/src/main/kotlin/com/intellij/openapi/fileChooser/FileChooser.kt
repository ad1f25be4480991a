// Stand-in for the IntelliJ Platform: choosing a file with a Swing file chooser.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.io.File
import javax.swing.JFileChooser

/**
 * Only chooseFiles and chooseFolders take effect in this stub; the jar and multiple-selection
 * flags are accepted and ignored, while the IntelliJ Platform honours them.
 */
class FileChooserDescriptor(
    val chooseFiles: Boolean,
    val chooseFolders: Boolean,
    chooseJars: Boolean,
    chooseJarsAsFiles: Boolean,
    chooseJarContents: Boolean,
    chooseMultiple: Boolean
) {
    var title: String? = null

    fun withTitle(title: String) = apply { this.title = title }
}

object FileChooser {
    @JvmStatic
    fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?, callback: (VirtualFile) -> Unit) =
        chooseFile(descriptor, project, null, toSelect, callback)

    @JvmStatic
    fun chooseFile(
        descriptor: FileChooserDescriptor,
        project: Project?,
        parent: Component?,
        toSelect: VirtualFile?,
        callback: (VirtualFile) -> Unit
    ) {
        val chooser = JFileChooser(toSelect?.parent?.path ?: project?.basePath)
        toSelect?.let { chooser.selectedFile = File(it.path) }
        chooser.dialogTitle = descriptor.title
        chooser.fileSelectionMode = when {
            descriptor.chooseFiles && descriptor.chooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
            descriptor.chooseFolders -> JFileChooser.DIRECTORIES_ONLY
            else -> JFileChooser.FILES_ONLY
        }
        val owner = parent ?: KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        if (chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
            LocalFileSystem.getInstance().refreshAndFindFileByIoFile(chooser.selectedFile)?.let(callback)
        }
    }
}
