/*
 * Adds a "Number:" row whose three-column text field is bound to field.columnNumber as an integer.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.data.Field
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.columns

internal class YamlEditorDialogWrapperRebuildDynamicPanelClosure1x1x1x1x1x1x1(
    private val field: Field,
    private val wrapper: YamlEditorDialogWrapper
) : Function1<Panel, Unit> {

    override fun invoke(panel: Panel) {
        panel.row {
            label("Number:")
            textField()
                .bindIntText(field::columnNumber)
                .columns(3)
                .applyToComponent {
                    // wrapper.editable is read once, when the row is built, so a later change has
                    // no effect on this field until the row is built again.
                    isEditable = wrapper.editable.get()
                }
        }
    }
}
