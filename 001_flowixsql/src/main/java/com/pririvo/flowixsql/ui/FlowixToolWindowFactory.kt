/*
 * Builds a tool window with a toolbar and two tabs, one holding a mock tree and one a trace tree,
 * and keeps both trees in step with project message-bus events and file-system changes. For a
 * reload, the current root is copied into a TreeElement snapshot and handed to FlowixService. The
 * TreeElement it returns is turned into a fresh DefaultMutableTreeNode and set as the new model
 * root. Refresh events only redraw the existing model, and the clearing event empties the mock
 * root. Order matters: both trees exist before init subscribes its handlers, and
 * flowixService.initialize() runs last.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.ProjectContext
import com.pririvo.flowixsql.data.MockFolder
import com.pririvo.flowixsql.listeners.MockFilesReloadEvent
import com.pririvo.flowixsql.listeners.MockTreeClearingEvent
import com.pririvo.flowixsql.listeners.MockTreeRefreshingEvent
import com.pririvo.flowixsql.listeners.StringMessageEvent
import com.pririvo.flowixsql.listeners.Topics
import com.pririvo.flowixsql.listeners.TraceFilesReloadEvent
import com.pririvo.flowixsql.listeners.TraceTreeRefreshingEvent
import com.pririvo.flowixsql.services.FlowixService
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import java.util.Enumeration
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTree
import javax.swing.ToolTipManager
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode

class FlowixToolWindowFactory : ToolWindowFactory {

    /**
     * Each call builds a new FlowixWindow and adds its panel as one untitled content (null display
     * name) that cannot be locked (false).
     */
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val flowixToolWindow = FlowixWindow(toolWindow, project)
        val contentFactory = ContentFactory.getInstance()
        val content = contentFactory.createContent(flowixToolWindow.rootContent, null, false)
        toolWindow.contentManager.addContent(content)
    }

    /**
     * The tool window is offered for every project.
     */
    override fun shouldBeAvailable(project: Project): Boolean {
        return true
    }

    class FlowixWindow(toolWindow: ToolWindow, val project: Project) {

        internal val flowixService: FlowixService = project.service<FlowixService>()
        /**
         * Property initializers and the init block run in declaration order, so both trees are
         * built before init subscribes its handlers, and logger is assigned after them.
         */
        private val contentPanel: JPanel = JPanel()
        private val traceTree: JTree = getTraceTree()
        internal val mockTree: JTree = getMockTree()
        private val logger = Logger.getInstance(FlowixWindow::class.java)

        init {
            // Stored before any subscription is made or initialize() is called.
            ProjectContext.project = project
            val messageBusConnection = project.messageBus.connect()
            // setRoot replaces the whole root, so the trace tree shows exactly the element
            // FlowixService returns.
            messageBusConnection.subscribe(Topics.TRACE_FILES_RELOAD_EVENT, TraceFilesReloadEvent {
                (traceTree.model as DefaultTreeModel).setRoot(toTreeNode(flowixService.loadTraces(toTreeElement(traces))))
                logger.debug("event: TRACE_FILES_RELOAD_EVENT")
            })
            messageBusConnection.subscribe(Topics.MOCK_FILES_RELOAD_EVENT, MockFilesReloadEvent {
                (mockTree.model as DefaultTreeModel).setRoot(toTreeNode(flowixService.loadMocks(toTreeElement(mocks))))
                logger.debug("event: MOCK_FILES_RELOAD_EVENT")
            })
            messageBusConnection.subscribe(Topics.TRACE_TREE_REFRESHING_EVENT, TraceTreeRefreshingEvent {
                (traceTree.model as DefaultTreeModel).reload()
                logger.debug("event: TRACE_TREE_REFRESHING_EVENT")
            })
            messageBusConnection.subscribe(Topics.MOCK_TREE_REFRESHING_EVENT, MockTreeRefreshingEvent {
                (mockTree.model as DefaultTreeModel).reload()
                logger.debug("event: MOCK_TREE_REFRESHING_EVENT")
            })
            messageBusConnection.subscribe(Topics.MOCK_TREE_CLEARING_EVENT, MockTreeClearingEvent {
                // The "mocks" root node is kept and only its children go; changing nodes directly
                // does not notify the model, so reload() is needed to redraw.
                mocks.removeAllChildren()
                (mockTree.model as DefaultTreeModel).reload()
                logger.debug("event: MOCK_TREE_CLEARING_EVENT")
            })

            messageBusConnection.subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
                // Both roots are replaced once per event, whatever the path, so a batch of 3
                // events gives 3 setRoot calls on each tree.
                override fun after(events: MutableList<out VFileEvent>) {
                    for (fileEvent in events) {
                        val newMocks =
                            flowixService.loadMocksIfRequired(fileEvent.path, toTreeElement(mocks))
                        (mockTree.model as DefaultTreeModel).setRoot(toTreeNode(newMocks))
                        // for a moved file the traces are matched against its former location
                        val updatePath = if (fileEvent is VFileMoveEvent) fileEvent.oldPath else fileEvent.path
                        val newTraces =
                            flowixService.loadTracesIfRequired(updatePath, toTreeElement(traces))
                        (traceTree.model as DefaultTreeModel).setRoot(toTreeNode(newTraces))
                        logger.debug("event: VFS_CHANGES ${fileEvent.path}")
                    }
                }
            })
            messageBusConnection.subscribe(Topics.UPDATE_LOADED_LIST_EVENT, StringMessageEvent {
                // Unlike the reload handlers, nothing is set back on the model here; only the
                // snapshot of the mock tree is passed in.
                flowixService.updateMockTree(it, toTreeElement(mocks))
                logger.debug("event: UPDATE_LOADED_LIST_EVENT")
            })

            // Called after every subscription above, so any of these events published during
            // initialization reach their handlers.
            flowixService.initialize()
        }

        /**
         * Read from the model on each access because setRoot swaps the root, and a cached node
         * would go stale.
         */
        private val traces: DefaultMutableTreeNode
            get() {
                val model = traceTree.model as DefaultTreeModel
                return model.root as DefaultMutableTreeNode
            }

        private val mocks: DefaultMutableTreeNode
            get() {
                val model = mockTree.model as DefaultTreeModel
                return model.root as DefaultMutableTreeNode
            }

        /**
         * Copies only the node structure: each userObject is passed by reference. Each child is
         * mapped by FlowixToolWindowFactoryFlowixWindowToTreeElementToTreeElementsClosure.
         */
        internal fun toTreeElement(node: DefaultMutableTreeNode): TreeElement {
            fun toTreeElements(enumeration: Enumeration<out TreeNode>): MutableList<TreeElement> =
                enumeration.asSequence().map(FlowixToolWindowFactoryFlowixWindowToTreeElementToTreeElementsClosure)
                    .toMutableList()
            return TreeElement(node.userObject, toTreeElements(node.children()))
        }

        /**
         * Builds new nodes depth-first, keeping child order and sharing each obj. For example,
         * "mocks" with children [a, b[c]] becomes a mocks node holding a and b, with c under b.
         */
        internal fun toTreeNode(element: TreeElement): DefaultMutableTreeNode {
            val node = DefaultMutableTreeNode(element.obj)
            for (child in element.children) {
                node.add(toTreeNode(child))
            }
            return node
        }

        private fun getMockTree(): JTree {
            // The mock tree gets its own message-bus connection and a root MockFolder named
            // "mocks".
            val tree = MockTree(
                project.messageBus.connect(),
                DefaultMutableTreeNode(MockFolder("mocks", true))
            )
            tree.addMouseListener(FlowixToolWindowFactoryFlowixWindowGetMockTreeClosure1x1(this, tree))
            // A JTree shows tooltips only once it is registered with ToolTipManager. Only the mock
            // tree is registered here.
            ToolTipManager.sharedInstance().registerComponent(tree)
            return tree
        }

        private fun getTraceTree(): JTree {
            val tree = TraceTree(DefaultMutableTreeNode(MockFolder("traces", true)))
            tree.addMouseListener(FlowixToolWindowFactoryFlowixWindowGetTraceTreeClosure1x1(tree, this))
            return tree
        }

        /**
         * Each read adds another toolbar and tab pane to the same contentPanel.
         * createToolWindowContent reads it once.
         */
        val rootContent: JPanel
            get() {
                contentPanel.layout = BorderLayout(0, 0)
                contentPanel.border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
                val actManager = ActionManager.getInstance()
                // The cast throws if no action is registered under this id or if that action is
                // not an ActionGroup.
                val group = actManager.getAction("com.pririvo.flowixsql.toolWindow") as ActionGroup
                val toolbar = actManager.createActionToolbar("toolbar", group, true)
                // Toolbar actions take their data context from this panel.
                toolbar.setTargetComponent(contentPanel)
                contentPanel.add(toolbar.component, BorderLayout.PAGE_START)
                val tabPane = JTabbedPane()
                val panelMock = JPanel()
                // BoxLayout on the Y axis stacks children vertically. The scroll pane lets a tall
                // tree scroll.
                panelMock.layout = BoxLayout(panelMock, BoxLayout.Y_AXIS)
                panelMock.add(JScrollPane(mockTree), BorderLayout.CENTER)
                tabPane.addTab("Mocks", panelMock)
                val panelTrace = JPanel()
                panelTrace.layout = BoxLayout(panelTrace, BoxLayout.Y_AXIS)
                panelTrace.add(JScrollPane(traceTree), BorderLayout.CENTER)
                tabPane.addTab("Traces", panelTrace)
                contentPanel.add(tabPane)
                return contentPanel
            }
    }
}
