/*
 * Builds a row with a label and a six-column integer text field. The field is bound to `field`
 * through the `x1x1` property object. The row is shown only while the type combo holds NUMERIC,
 * VARCHAR, CHAR or BPCHAR. The label cell is shared through `lengthLabel` so the combo's change
 * handler can rename it later.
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
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JLabel
import kotlin.reflect.KMutableProperty0

internal class YamlEditorDialogWrapperRebuildDynamicPanelClosure1x1x1x1x1x1x3(
    private val typeCombo: Cell<ComboBox<PGType>>,
    private val lengthLabel: AtomicReference<Cell<JLabel>?>,
    private val lengthName: (PGType?) -> String,
    private val field: Field,
    private val wrapper: YamlEditorDialogWrapper
) : (Panel) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(panel: Panel) {
        panel.row {
            // The first text comes from the field's current type, and storing the cell lets later
            // combo changes update it.
            lengthLabel.set(label(lengthName(field.pgType())))
            // Editability is read from `wrapper.editable` once, when the row is built.
            textField()
                .bindIntText(YamlEditorDialogWrapperRebuildDynamicPanelClosure1x1x1x1x1x1x3x1x1(field) as KMutableProperty0<Int>)
                .columns(6)
                .applyToComponent { isEditable = wrapper.editable.get() }
        }.visibleIf(typeCombo.component.selectedValueMatches {
            // Only types that carry a length or precision show this row
            it in setOf(PGType.NUMERIC, PGType.VARCHAR, PGType.CHAR, PGType.BPCHAR)
        })
    }
}
