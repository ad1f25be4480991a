// Stand-in for the IntelliJ Platform: documents of files, and the editors of a project, each in a window.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Dimension
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JFrame
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities

class FileDocumentManager private constructor() {
    private val documents = ConcurrentHashMap<Path, Document>()

    /**
     * Any file that is not a folder gets a document in this stub, binary ones too, while the
     * IntelliJ Platform gives null for binary files.
     */
    fun getDocument(file: VirtualFile): Document? =
        if (file.isDirectory) null else documents.computeIfAbsent(file.toNioPath()) { Document(it) }

    fun getCachedDocument(file: VirtualFile): Document? = documents[file.toNioPath()]

    fun reloadFromDisk(document: Document) = document.reloaded()

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FileEditorManager(private val project: Project) {
    private val editors = HashMap<VirtualFile, Editor>()

    var selectedTextEditor: Editor? = null
        private set

    /** Opens the file in its editor window; what is typed there is saved when the editor loses the focus. */
    fun openFile(file: VirtualFile) {
        val editor = editors.getOrPut(file) {
            val document = FileDocumentManager.getInstance().getDocument(file) ?: error("Not a text file: $file")
            val textArea = JTextArea(document.text)
            document.addReloadListener { SwingUtilities.invokeLater { if (textArea.text != document.text) textArea.text = document.text } }
            textArea.addFocusListener(object : FocusAdapter() {
                override fun focusLost(e: FocusEvent?) {
                    if (textArea.text != document.text) document.setText(textArea.text)
                }
            })
            JFrame("${file.name} - ${project.name}").apply {
                contentPane.add(JScrollPane(textArea))
                size = Dimension(700, 500)
            }
            Editor(document, textArea)
        }
        SwingUtilities.getWindowAncestor(editor.component).isVisible = true
        selectedTextEditor = editor
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project) = project.getService(FileEditorManager::class.java)
    }
}
