/*
 * Builds a dialog row with an 8-column combo box bound to the mock's transaction state, offering
 * PGConstants.TRANSACTION_STATE_LIST and enabled only while the wrapper's editable predicate
 * holds.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.internal.PGConstants
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.columns

class YamlEditorDialogWrapperCreateCenterPanelClosure1x3(private val wrapper: YamlEditorDialogWrapper) : (Row) -> Unit {
    override fun invoke(row: Row) {
        row.comboBox(PGConstants.TRANSACTION_STATE_LIST)
            .columns(8)
            .bindItem({ wrapper.mock.transactionState }, { wrapper.mock.transactionState = it!! })
            .enabledIf(wrapper.editable)
            .applyToComponent {
                // The tooltip explains the meaning of each state letter.
                toolTipText =
                    "'I' if idle (not in a transaction block); 'T' if in a transaction block; or 'E' if in a failed transaction block (queries will be rejected until block is ended)"
            }
    }
}
