/*
 * Builds a dialog row with a 50-column text field bound to the mock's condition; its editability
 * is read once from the wrapper's flag.
 */
package com.pririvo.flowixsql.ui

import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns

class YamlEditorDialogWrapperCreateCenterPanelClosure1x2(private val wrapper: YamlEditorDialogWrapper) : (Row) -> Unit {
    override fun invoke(row: Row) {
        row.textField()
            .bindText(wrapper.mock::condition)
            .columns(50)
            .applyToComponent { this.isEditable = wrapper.editable.get() }
    }
}
