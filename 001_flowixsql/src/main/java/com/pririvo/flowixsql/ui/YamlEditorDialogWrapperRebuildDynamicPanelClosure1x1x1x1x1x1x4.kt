/*
 * Adds a Scale row whose integer text field reads and writes `field.scale` directly. The row is
 * visible only while NUMERIC is selected in the type combo. Its editability comes from
 * `wrapper.editable`, read once when the row is built.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.data.Field
import com.pririvo.flowixsql.internal.PGType
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.layout.selectedValueMatches

internal class YamlEditorDialogWrapperRebuildDynamicPanelClosure1x1x1x1x1x1x4(
    private val typeCombo: Cell<ComboBox<PGType>>,
    private val field: Field,
    private val wrapper: YamlEditorDialogWrapper
) : (Panel) -> Unit {
    override fun invoke(panel: Panel) {
        panel.row {
            label("Scale")
            textField()
                .bindIntText(field::scale)
                .columns(6)
                .applyToComponent { isEditable = wrapper.editable.get() }
        }.visibleIf(typeCombo.component.selectedValueMatches { it == PGType.NUMERIC })
    }
}
