// Stand-in for the IntelliJ Platform: documents over files, and a plain text editor with a caret.
package com.intellij.openapi.editor

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JTextArea

/** Its text is the file's: read from and written to the disk. */
class Document internal constructor(val file: Path) {
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    val text: String get() = Files.readString(file)

    fun setText(text: String) {
        Files.writeString(file, text)
        reloaded()
    }

    internal fun addReloadListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    internal fun reloaded() = listeners.forEach { it() }
}

enum class ScrollType { CENTER }

class CaretModel internal constructor(private val textArea: JTextArea) {
    val offset: Int get() = textArea.caretPosition

    fun moveToOffset(offset: Int) {
        textArea.caretPosition = offset.coerceIn(0, textArea.document.length)
    }
}

class ScrollingModel internal constructor(private val textArea: JTextArea) {
    fun scrollToCaret(scrollType: ScrollType) {
        textArea.modelToView2D(textArea.caretPosition)?.bounds?.let(textArea::scrollRectToVisible)
    }
}

class Editor internal constructor(val document: Document, val component: JTextArea) {
    val caretModel = CaretModel(component)
    val scrollingModel = ScrollingModel(component)
}
