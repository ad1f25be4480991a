/*
 * Stateless function object returning each tree node's toString() text as a CharSequence.
 */
package com.pririvo.flowixsql.ui

import javax.swing.tree.TreeNode

internal object FlowixToolWindowFactoryFlowixWindowGetMockTreeMousePressedNodePathClosure1x1x1x1 : (TreeNode) -> CharSequence {
    override fun invoke(it: TreeNode): CharSequence {
        return it.toString()
    }
}
