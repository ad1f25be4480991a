/*
 * Adds a "Name:" row with a twelve-column text field bound to field.name.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.data.Field
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns

internal class YamlEditorDialogWrapperRebuildDynamicPanelClosure1x1x1x1x1x1x2(
    private val field: Field,
    private val wrapper: YamlEditorDialogWrapper
) : Function1<Panel, Unit> {

    override fun invoke(panel: Panel) {
        panel.row {
            label("Name:")
            textField()
                .bindText(field::name)
                .columns(12)
                .applyToComponent {
                    setSize(50, 50)
                    // As with the number field, editability is fixed when the row is built.
                    isEditable = wrapper.editable.get()
                }
        }
    }
}
