/*
 * No-argument callback that only clears the mock tree's selection.
 */
package com.pririvo.flowixsql.ui

internal class FlowixToolWindowFactoryFlowixWindowGetMockTreeMouseClickedDialogClosure1x1x1x2(private val tree: MockTree) : () -> Unit {
    override fun invoke() {
        tree.clearSelection()
    }
}
