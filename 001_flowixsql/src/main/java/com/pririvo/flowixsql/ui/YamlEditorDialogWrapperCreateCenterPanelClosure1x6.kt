/*
 * Adds two rows to a group: one filled by the wrapper's dynamic panel, and one with an "+ Add
 * Column" button shown only while wrapper.editable holds.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.data.Field
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Panel

internal class YamlEditorDialogWrapperCreateCenterPanelClosure1x6(private val wrapper: YamlEditorDialogWrapper) :
    Function1<Panel, Unit> {

    override fun invoke(group: Panel) {
        group.row {
            cell(wrapper.dynamicPanel)
                .align(Align.FILL)
                .resizableColumn()
        }
        group.row {
            button("+ Add Column") {
                // Writes pending edits into the model before a new Field is added and the dynamic
                // panel is rebuilt.
                wrapper.subPanel.apply()
                wrapper.mock.fields.add(Field())
                wrapper.rebuildDynamicPanel()
            }.visibleIf(wrapper.editable)
        }
    }
}
