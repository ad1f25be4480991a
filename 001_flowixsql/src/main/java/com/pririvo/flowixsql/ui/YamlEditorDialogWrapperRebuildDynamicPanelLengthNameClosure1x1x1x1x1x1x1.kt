/*
 * Chooses the length row's label: "Precision:" for NUMERIC, and "Length:" for every other type or
 * null.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.internal.PGType

internal object YamlEditorDialogWrapperRebuildDynamicPanelLengthNameClosure1x1x1x1x1x1x1 : (PGType?) -> String {
    override fun invoke(type: PGType?): String =
        if (type == PGType.NUMERIC) "Precision:" else "Length:"
}
