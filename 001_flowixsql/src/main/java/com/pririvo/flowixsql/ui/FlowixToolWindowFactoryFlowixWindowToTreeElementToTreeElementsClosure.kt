/*
 * Recursively converts a Swing tree node and all its children into TreeElements carrying the same
 * user objects.
 */
package com.pririvo.flowixsql.ui

import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeNode

internal object FlowixToolWindowFactoryFlowixWindowToTreeElementToTreeElementsClosure : (TreeNode) -> TreeElement {

    /**
     * Passing this to map recurses depth-first; a non-DefaultMutableTreeNode throws
     * ClassCastException.
     */
    override fun invoke(node: TreeNode) = TreeElement(
        (node as DefaultMutableTreeNode).userObject,
        node.children().asSequence().map(this).toMutableList()
    )
}
