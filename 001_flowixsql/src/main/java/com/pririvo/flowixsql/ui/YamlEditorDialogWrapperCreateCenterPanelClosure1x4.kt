/*
 * Builds the status row: a combo box over PGConstants.STATUS_LIST bound to the mock's statusTag
 * and enabled by the editable predicate, plus a hidden rows-count text field bound to statusCount.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.internal.PGConstants
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns

class YamlEditorDialogWrapperCreateCenterPanelClosure1x4(private val wrapper: YamlEditorDialogWrapper) : (Row) -> Unit {
    override fun invoke(row: Row) {
        // Seeding the model with the current statusTag preselects it.
        val model = CollectionComboBoxModel(PGConstants.STATUS_LIST, wrapper.mock.statusTag)
        row.comboBox(model)
            .columns(8).bindItem({ wrapper.mock.statusTag }, { wrapper.mock.statusTag = it!! }).enabledIf(wrapper.editable)
        // The count field reads its editability once at build time, unlike the combo box, which
        // follows the predicate.
        row.textField().columns(9).bindText(wrapper.mock::statusCount)
            .applyToComponent {
                toolTipText = "rows count"
                this.isEditable = wrapper.editable.get()
            }.visible(false)
    }
}
