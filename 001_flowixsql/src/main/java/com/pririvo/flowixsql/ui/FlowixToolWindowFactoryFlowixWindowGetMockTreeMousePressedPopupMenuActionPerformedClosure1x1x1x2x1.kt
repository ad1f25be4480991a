/*
 * Given a folder name, creates the folder at "nodePath/name" through FlowixService, so "mocks/a"
 * and "b" give "mocks/a/b". It then appends a MockFolder node under the referenced node, which
 * must be non-null.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.data.MockFolder
import java.util.concurrent.atomic.AtomicReference
import javax.swing.tree.DefaultMutableTreeNode

internal class FlowixToolWindowFactoryFlowixWindowGetMockTreeMousePressedPopupMenuActionPerformedClosure1x1x1x2x1(
    private val window: FlowixToolWindowFactory.FlowixWindow,
    private val nodePath: String,
    private val node: AtomicReference<DefaultMutableTreeNode?>
) : (String) -> Unit {
    override fun invoke(name: String) {
        window.flowixService.newFolder("$nodePath/$name")
        node.get()!!.add(DefaultMutableTreeNode(MockFolder(name, true)))
    }
}
