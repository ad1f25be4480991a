/*
 * Renames the length row's label when the combo selection changes, passing the selected type to
 * `lengthName`. The safe call means nothing changes until the row builder has stored its label
 * cell in `lengthLabel`.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.internal.PGType
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.dsl.builder.Cell
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JLabel

internal class YamlEditorDialogWrapperRebuildDynamicPanelTypeComboClosure1x1x1x1x1x1x3(
    private val lengthLabel: AtomicReference<Cell<JLabel>?>,
    private val lengthName: (PGType?) -> String
) : (ComboBox<PGType>) -> Unit {
    override fun invoke(combo: ComboBox<PGType>) {
        lengthLabel.get()?.component?.text = lengthName(combo.model.selectedItem as PGType)
    }
}
