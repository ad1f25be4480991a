package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.ui.FlowixToolWindowFactory.FlowixWindow
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeNode

internal object FlowixToolWindowFactoryFlowixWindowToTreeElementToTreeElementsClosure : (TreeNode) -> TreeElement {

    override fun invoke(node: TreeNode) = TreeElement(
        (node as DefaultMutableTreeNode).userObject,
        FlowixWindow.toTreeElements(node.children())
    )
}
