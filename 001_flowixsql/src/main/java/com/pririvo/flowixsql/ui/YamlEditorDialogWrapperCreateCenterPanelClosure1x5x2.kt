/*
 * Toolbar action that opens the mock's CSV file in an editor. If csvFile is null or does not exist
 * under mockPath, it first creates a new file and puts that file's name in the CSV field. The new
 * file takes the first free name of the form mockFileName_n.csv. The final path is refreshed into
 * the virtual file system and opened.
 */
package com.pririvo.flowixsql.ui

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.Icon

class YamlEditorDialogWrapperCreateCenterPanelClosure1x5x2(
    private val wrapper: YamlEditorDialogWrapper,
    private val csvFileField: Cell<JBTextField>,
    icon: Icon
) : AnAction(icon) {

    override fun actionPerformed(e: AnActionEvent) {
        fun newPath(id: Int): Path = Paths.get(wrapper.mock.mockPath, "${wrapper.mock.mockFileName}_$id.csv")

        // The loop counts n up from 1; with name_1.csv and name_2.csv present, it settles on
        // name_3.csv.
        var id = 1
        var newCsvPath = newPath(id)
        while (Files.exists(newCsvPath)) {
            id++
            newCsvPath = newPath(id)
        }

        // The placeholder only gives resolve an argument; the null check below still forces
        // creation.
        val csvFile = wrapper.mock.csvFile ?: "notExisted"
        var csvPath = Paths.get(wrapper.mock.mockPath).resolve(Paths.get(csvFile))
        if (!Files.exists(csvPath) || wrapper.mock.csvFile == null) {
            csvPath = Files.createFile(newCsvPath)
            csvPath = Paths.get(wrapper.mock.mockPath).resolve(csvPath)
            csvFileField.component.text = newCsvPath.fileName.toString()
        }
        val vf: VirtualFile = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(csvPath)!!
        val instance = FileEditorManager.getInstance(wrapper.project)
        instance.openFile(vf)
    }
}
