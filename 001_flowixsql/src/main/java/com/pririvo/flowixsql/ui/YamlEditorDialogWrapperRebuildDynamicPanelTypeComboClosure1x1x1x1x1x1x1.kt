/*
 * Gives the combo's starting selection: the first `standardList` entry whose oid equals
 * `field.dataType`, or null when none matches.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.data.Field
import com.pririvo.flowixsql.internal.PGType

internal class YamlEditorDialogWrapperRebuildDynamicPanelTypeComboClosure1x1x1x1x1x1x1(
    private val standardList: List<PGType>,
    private val field: Field
) : () -> PGType? {
    override fun invoke(): PGType? =
        standardList.firstOrNull { t -> t.oid == field.dataType }
}
