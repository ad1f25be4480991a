/*
 * Popup action labelled "Remove" that deletes the mock through FlowixService and then detaches the
 * referenced node from its parent. The reference must hold a node, or !! throws.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.data.Mock
import com.pririvo.flowixsql.listeners.Topics
import com.pririvo.flowixsql.submitEvent
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.util.concurrent.atomic.AtomicReference
import javax.swing.tree.DefaultMutableTreeNode

class FlowixToolWindowFactoryFlowixWindowGetMockTreeMousePressedPopupMenuClosure1x1x1x1 internal constructor(
    private val window: FlowixToolWindowFactory.FlowixWindow,
    private val obj: Mock,
    private val node: AtomicReference<DefaultMutableTreeNode?>
) : AnAction("Remove") {
    override fun actionPerformed(e: AnActionEvent) {
        window.flowixService.deleteMock(obj)
        node.get()!!.removeFromParent()
        // Detaching a node does not notify the model, so this event makes the window's handler
        // reload the mock tree.
        window.project.submitEvent(Topics.MOCK_TREE_REFRESHING_EVENT)
    }
}
