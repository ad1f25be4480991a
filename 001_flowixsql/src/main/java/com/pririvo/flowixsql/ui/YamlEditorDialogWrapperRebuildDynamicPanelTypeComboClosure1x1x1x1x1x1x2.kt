/*
 * Writes a chosen type into `field` by copying its oid and size and resetting format to 0. A null
 * selection leaves `field` untouched.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.data.Field
import com.pririvo.flowixsql.internal.PGType

internal class YamlEditorDialogWrapperRebuildDynamicPanelTypeComboClosure1x1x1x1x1x1x2(private val field: Field) : (PGType?) -> Unit {
    override fun invoke(selected: PGType?) {
        if (selected == null) return
        field.dataType = selected.oid
        field.dataTypeSize = selected.size
        field.format = 0
    }
}
