/*
 * Builds the form row for the mock's CSV file path: a read-only text field bound to
 * wrapper.mock.csvFile and three buttons added through the wrapper's actButton. The open and edit
 * buttons are built by separate classes that get the wrapper, the text field and an icon, and they
 * are enabled only while wrapper.editable holds.
 */
package com.pririvo.flowixsql.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.IconLoader
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns

internal class YamlEditorDialogWrapperCreateCenterPanelClosure1x5(private val wrapper: YamlEditorDialogWrapper) :
    Function1<Row, Unit> {

    override fun invoke(row: Row) {
        // On load a null path shows as an empty string, and on apply blank text is stored as null.
        val textField = row.textField()
            .columns(25)
            .bindText(
                { wrapper.mock.csvFile ?: "" },
                { wrapper.mock.csvFile = it.ifBlank { null } }
            )
            .applyToComponent { setEditable(false) }

        with(wrapper) { row.actButton(
            YamlEditorDialogWrapperCreateCenterPanelClosure1x5x1(
                wrapper,
                textField,
                IconLoader.getIcon("/expui/general/open.svg", row.javaClass)
            )
        ) }.enabledIf(wrapper.editable)

        with(wrapper) { row.actButton(
            YamlEditorDialogWrapperCreateCenterPanelClosure1x5x2(
                wrapper,
                textField,
                IconLoader.getIcon("/expui/general/edit.svg", row.javaClass)
            )
        ) }.enabledIf(wrapper.editable)

        // This button is hidden, not disabled, when wrapper.editable is false.
        with(wrapper) { row.actButton(
            object : AnAction(AllIcons.Diff.Remove) {
                override fun actionPerformed(e: AnActionEvent) {
                    // Only the component text is cleared here; mock.csvFile becomes null when the
                    // panel's apply runs the binding.
                    textField.component.text = ""
                }
            }
        ) }.visibleIf(wrapper.editable)
    }
}
