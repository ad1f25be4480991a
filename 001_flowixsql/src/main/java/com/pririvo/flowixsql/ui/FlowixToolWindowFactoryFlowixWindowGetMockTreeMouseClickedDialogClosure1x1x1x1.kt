/*
 * Saves the given mock through the window's FlowixService, then clears the mock tree's selection;
 * a no-argument callback.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.data.Mock

internal class FlowixToolWindowFactoryFlowixWindowGetMockTreeMouseClickedDialogClosure1x1x1x1(
    private val window: FlowixToolWindowFactory.FlowixWindow,
    private val obj: Mock,
    private val tree: MockTree
) : () -> Unit {
    override fun invoke() {
        window.flowixService.saveMock(obj)
        tree.clearSelection()
    }
}
