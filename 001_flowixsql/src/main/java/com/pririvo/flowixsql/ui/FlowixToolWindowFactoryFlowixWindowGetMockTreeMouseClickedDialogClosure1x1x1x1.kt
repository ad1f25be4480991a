package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.data.Mock

internal class FlowixToolWindowFactoryFlowixWindowGetMockTreeMouseClickedDialogClosure1x1x1x1(
    private val window: FlowixToolWindowFactory.FlowixWindow,
    private val obj: Any,
    private val tree: MockTree
) : () -> Unit {
    override fun invoke() {
        window.flowixService.saveMock(obj as Mock)
        tree.clearSelection()
    }
}
