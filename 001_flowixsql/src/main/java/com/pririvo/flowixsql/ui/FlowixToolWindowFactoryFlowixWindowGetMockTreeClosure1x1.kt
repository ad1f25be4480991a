/*
 * Handles mouse input on the mock tree of the tool window. A right press, handled only once the
 * service reports ready, opens a popup: a Mock node gets a menu built by a separate action object,
 * and any other node gets "Add Folder" and "Add Mock" under its slash-joined path. A double left
 * click opens the YAML editor on a Mock node. A single left click on the icon of a non-root
 * MockFolder has the service switch the folder's state, and the rebuilt node is swapped in at the
 * same index.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.data.Mock
import com.pririvo.flowixsql.data.MockFolder
import com.pririvo.flowixsql.data.MockType
import com.pririvo.flowixsql.listeners.Topics
import com.pririvo.flowixsql.submitEvent
import com.pririvo.flowixsql.ui.FlowixToolWindowFactory.FlowixWindow
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JLabel
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/**
 * Keeps the window, which supplies the service, the project and the node/element conversions, and
 * the tree whose events it receives.
 */
class FlowixToolWindowFactoryFlowixWindowGetMockTreeClosure1x1(
    private val window: FlowixWindow,
    private val tree: MockTree
) : MouseAdapter() {

    override fun mousePressed(e: MouseEvent?) {
        if (window.flowixService.ready && SwingUtilities.isRightMouseButton(e!!)) {
            // JTree returns the nearest row even when the press lands below the last row, so a
            // press in empty space still targets the closest node.
            val treePath = tree.getClosestPathForLocation(e.x, e.y)
            // The reference is shared with the popup actions and closures built below, so they all
            // act on the same target node.
            val node = AtomicReference<DefaultMutableTreeNode?>()
            // The plain let still runs when the path is null; the safe cast then stores null and
            // no popup is shown.
            treePath?.lastPathComponent.let {
                node.set(it as? DefaultMutableTreeNode)
                node.get()?.userObject?.let { obj ->
                    when (obj) {
                        is Mock -> JBPopupFactory.getInstance().createActionGroupPopup(
                            null,
                            DefaultActionGroup(
                                FlowixToolWindowFactoryFlowixWindowGetMockTreeMousePressedPopupMenuClosure1x1x1x1(window, obj, node)
                            ),
                            DataManager.getInstance().getDataContext(tree),
                            JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, true
                        ).show(RelativePoint(e))

                        else -> {
                            // Joins each node on the path from the root with "/" using the
                            // transform object; this string is the location given to new folders
                            // and mocks.
                            val nodePath = node.get()!!.path.joinToString(
                                "/",
                                transform = FlowixToolWindowFactoryFlowixWindowGetMockTreeMousePressedNodePathClosure1x1x1x1
                            )
                            JBPopupFactory.getInstance().createActionGroupPopup(
                                null, DefaultActionGroup(
                                    object : AnAction("Add Folder") {
                                        override fun actionPerformed(e: AnActionEvent) {
                                            // The dialog receives the path and the node reference
                                            // through the closure object; the refresh event is
                                            // published once show() returns.
                                            FileNameDialog(
                                                window.project,
                                                FlowixToolWindowFactoryFlowixWindowGetMockTreeMousePressedPopupMenuActionPerformedClosure1x1x1x2x1(
                                                    window, nodePath, node
                                                )
                                            ).show()
                                            window.project.submitEvent(Topics.MOCK_TREE_REFRESHING_EVENT)
                                        }
                                    },
                                    object : AnAction("Add Mock") {
                                        override fun actionPerformed(e: AnActionEvent) {
                                            val newMock = window.flowixService.newMock(nodePath)
                                            // The mock is attached under the clicked node before
                                            // the editor opens, and the tree is then told to
                                            // refresh.
                                            node.get()!!.add(DefaultMutableTreeNode(newMock))
                                            window.project.submitEvent(Topics.MOCK_TREE_REFRESHING_EVENT)
                                            // Saving persists the mock through saveMock and clears
                                            // the selection; cancelling only clears the selection.
                                            YamlEditorDialogWrapper(
                                                window.project,
                                                newMock,
                                                MockType.MOCK,
                                                { window.flowixService.saveMock(newMock); tree.clearSelection() },
                                                { tree.clearSelection() }).show()
                                        }
                                    }
                                ),
                                DataManager.getInstance().getDataContext(tree),
                                JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, true
                            ).show(RelativePoint(e))
                        }
                    }
                }
            }
        }
    }

    override fun mouseClicked(e: MouseEvent?) {
        if (e?.clickCount == 2 && SwingUtilities.isLeftMouseButton(e)) {
            tree.getClosestPathForLocation(e.x, e.y)?.let { path ->
                val node = path.lastPathComponent as? DefaultMutableTreeNode
                // Only Mock nodes react to a double click; folders and rows without a node fall
                // through the when.
                when (val obj = node?.userObject) {
                    is Mock ->
                        YamlEditorDialogWrapper(
                            window.project,
                            obj,
                            MockType.MOCK,
                            FlowixToolWindowFactoryFlowixWindowGetMockTreeMouseClickedDialogClosure1x1x1x1(window, obj, tree),
                            FlowixToolWindowFactoryFlowixWindowGetMockTreeMouseClickedDialogClosure1x1x1x2(tree)
                        ).show()
                }
            }

        } else if (e?.clickCount == 1 && SwingUtilities.isLeftMouseButton(e)) {
            tree.getClosestPathForLocation(e.x, e.y)?.let { path ->
                val bounds = tree.getPathBounds(path) ?: return
                val node = path.lastPathComponent as DefaultMutableTreeNode
                // The root folder is excluded, compared against the model of window.mockTree
                // rather than against tree.
                if (node.userObject is MockFolder && node != window.mockTree.model.root) {
                    // Asks the renderer for the component with the row's real expanded, leaf and
                    // row values, so it yields the same icon that is painted for that row.
                    val treeCellRendererComponent = tree.cellRenderer.getTreeCellRendererComponent(
                        tree,
                        node,
                        false,
                        tree.isExpanded(path),
                        tree.model.isLeaf(node),
                        tree.getRowForPath(path),
                        false
                    )
                    // A click on the folder icon switches the folder's state and replaces its node
                    (treeCellRendererComponent as? JLabel)?.icon?.let {
                        val iconWidth = it.iconWidth
                        val iconHeight = it.iconHeight
                        // The icon is taken to sit at the left edge of the row and to be centred
                        // vertically; e.g. bounds y 40 and height 20 with a 16px icon give iconY
                        // 42 and a hit range of 42..58.
                        val iconY = bounds.y + (bounds.height - iconHeight) / 2
                        val iconX = bounds.x
                        if (e.x in iconX..(iconX + iconWidth) && e.y in iconY..(iconY + iconHeight)) {
                            // The node becomes a TreeElement, the service returns the switched
                            // element, and that element is turned back into a tree node.
                            val newNode = window.toTreeNode(
                                window.flowixService.switchState(window.toTreeElement(node))
                            )
                            val treeModel = tree.model as DefaultTreeModel
                            val parentNode = node.parent as DefaultMutableTreeNode
                            // The index is read before removal so the new node is inserted at the
                            // same position among its siblings.
                            val index = parentNode.getIndex(node)
                            parentNode.remove(index)
                            treeModel.insertNodeInto(newNode, parentNode, index)
                            treeModel.reload(parentNode)
                        }
                    }
                }
            }
        }
    }
}
