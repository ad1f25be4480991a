/*
 * Builds the editor row for one field of wrapper.mock inside the dialog's dynamic panel. The left
 * column nests several sub-panels plus a data-type combo box bound to the field through getter and
 * setter closures. The combo's change listener and the length panel receive the same lengthLabel
 * reference and lengthName, and the two later panels receive the combo itself. The right column
 * holds a remove button that commits pending edits, drops the field from mock and rebuilds the
 * whole dynamic panel.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.data.Field
import com.pririvo.flowixsql.internal.PGType
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.columns
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JLabel

/**
 * Implements (Panel) -> Unit so an instance can be passed wherever the UI DSL expects a
 * panel-building lambda; wrapper and field are captured for every nested closure.
 */
class YamlEditorDialogWrapperRebuildDynamicPanelClosure1x1x1(
    private val wrapper: YamlEditorDialogWrapper,
    private val field: Field
) : (Panel) -> Unit {
    override fun invoke(builder: Panel) {
        builder.row {
            panel {
                row {
                    panel(YamlEditorDialogWrapperRebuildDynamicPanelClosure1x1x1x1x1x1x1(field, wrapper))
                    panel(YamlEditorDialogWrapperRebuildDynamicPanelClosure1x1x1x1x1x1x2(field, wrapper))
                    val standardList = PGType.supportedTypes()
                    // When no supported type has an oid equal to field.dataType, selected is null
                    // and the combo starts with nothing chosen.
                    val selected = standardList.find { standard -> standard.oid == field.dataType }
                    val dataTypeModel = CollectionComboBoxModel(standardList, selected)
                    // Shared between the type combo listener and the length panel
                    val lengthLabel = AtomicReference<Cell<JLabel>?>()
                    val lengthName = YamlEditorDialogWrapperRebuildDynamicPanelLengthNameClosure1x1x1x1x1x1x1
                    // The same standardList instance feeds both the model and the getter closure,
                    // and the combo is enabled only while wrapper.editable holds.
                    val typeCombo = comboBox(dataTypeModel)
                        .columns(12)
                        .bindItem(
                            YamlEditorDialogWrapperRebuildDynamicPanelTypeComboClosure1x1x1x1x1x1x1(standardList, field),
                            YamlEditorDialogWrapperRebuildDynamicPanelTypeComboClosure1x1x1x1x1x1x2(field)
                        )
                        .onChanged(
                            YamlEditorDialogWrapperRebuildDynamicPanelTypeComboClosure1x1x1x1x1x1x3(
                                lengthLabel,
                                lengthName
                            )
                        )
                        .enabledIf(wrapper.editable)
                    panel(
                        YamlEditorDialogWrapperRebuildDynamicPanelClosure1x1x1x1x1x1x3(
                            typeCombo,
                            lengthLabel,
                            lengthName, field, wrapper
                        )
                    )
                    panel(
                        YamlEditorDialogWrapperRebuildDynamicPanelClosure1x1x1x1x1x1x4(
                            typeCombo, field, wrapper
                        )
                    )
                }
            }
            panel {
                row {
                    // Button removing this field, shown only while editable
                    with(wrapper) {
                        actButton(object : AnAction(AllIcons.Diff.Remove) {
                            override fun actionPerformed(event: AnActionEvent) {
                                // Applying subPanel first saves edits from every row, since
                                // rebuildDynamicPanel then recreates the rows from mock and would
                                // otherwise drop unsaved input.
                                wrapper.subPanel.apply()
                                // remove takes out only the first element equal to field.
                                wrapper.mock.fields.remove(field)
                                wrapper.rebuildDynamicPanel()
                            }
                        }).visibleIf(wrapper.editable)
                    }
                }
            }
        }
    }
}
