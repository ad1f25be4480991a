/*
 * Opens a read-only-style YAML editor on a Mock node of the trace tree when it is double left
 * clicked, passing MockType.TRACE.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.data.Mock
import com.pririvo.flowixsql.data.MockType
import com.pririvo.flowixsql.ui.FlowixToolWindowFactory.FlowixWindow
import com.intellij.openapi.observable.properties.AtomicProperty
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode

class FlowixToolWindowFactoryFlowixWindowGetTraceTreeClosure1x1(
    private val tree: TraceTree,
    private val window: FlowixWindow
) : MouseAdapter() {

    override fun mouseClicked(e: MouseEvent?) {
        if (e?.clickCount == 2 && SwingUtilities.isLeftMouseButton(e)) {
            tree.getClosestPathForLocation(e.x, e.y)?.let { path ->
                val node = path.lastPathComponent as? DefaultMutableTreeNode
                // Only Mock nodes react. Both callbacks merely clear the selection, and the extra
                // AtomicProperty starts as false.
                when (val obj = node?.userObject) {
                    is Mock ->
                        YamlEditorDialogWrapper(
                            window.project,
                            obj,
                            MockType.TRACE,
                            { tree.clearSelection() },
                            { tree.clearSelection() },
                            AtomicProperty(false)
                        ).show()
                }
            }
        }
    }
}
