/*
 * Shows a dialog with a single text field and, when the user confirms with OK, hands the typed
 * text to the callback.
 */
package com.pririvo.flowixsql.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent
import javax.swing.JTextField

class FileNameDialog(
    project: Project,
    val callback: (String) -> Unit
) : DialogWrapper(project) {
    /**
     * Assigned only when createCenterPanel runs during init(), so reading it before that throws.
     */
    lateinit var field: Cell<JTextField>

    init {
        title = "Enter Folder Name"
        init()
    }

    override fun createCenterPanel(): JComponent {
        return panel {
            row {
                field = textField()
            }
        }
    }

    override fun doOKAction() {
        super.doOKAction()
        val fileName = field.component.text
        // The callback gets the raw text, which may be empty, because nothing trims or checks it.
        callback(fileName)
    }
}
