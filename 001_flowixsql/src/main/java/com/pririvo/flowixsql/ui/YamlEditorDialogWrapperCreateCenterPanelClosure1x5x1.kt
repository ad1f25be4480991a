/*
 * Toolbar action that lets the user pick one CSV file and writes only that file's name into the
 * CSV field. The chooser starts at the mock's current csvFile when that path exists on disk. The
 * csv extension filter is added only when apiVersionSatisfy("2024.3") holds. A picked file is
 * accepted only if the wrapper's isCorrect check passes for its parent directory.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.apiVersionSatisfy
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell
import java.io.File
import java.nio.file.Paths
import javax.swing.Icon
import withExtensionFilter

class YamlEditorDialogWrapperCreateCenterPanelClosure1x5x1(
    private val wrapper: YamlEditorDialogWrapper,
    private val csvFileField: Cell<JBTextField>,
    icon: Icon
) : AnAction(icon) {

    override fun actionPerformed(e: AnActionEvent) {
        // The flags allow plain files only: no folders, no jars, no multiple selection.
        val fDesc = FileChooserDescriptor(true, false, false, false, false, false)
            .withTitle("Choose CSV File")
        if (apiVersionSatisfy("2024.3")) {
            fDesc.withExtensionFilter("csv")
        }
        val initialPath = wrapper.mock.csvFile ?: ""
        val toSelect = if (initialPath.isNotEmpty()) {
            val initialFile = File(initialPath)
            if (initialFile.exists()) LocalFileSystem.getInstance().refreshAndFindFileByIoFile(initialFile)
            else null
        } else null
        FileChooser.chooseFile(fDesc, wrapper.project, toSelect) { file: VirtualFile ->
            if (with(wrapper) { Paths.get(file.parent.path).isCorrect() }) {
                csvFileField.component.text = file.name
            }
        }
    }
}
