/*
 * Drives the plugin through its real Swing UI for tests. open prepares the project folder and an
 * optional config, opens the project through IdeStandIn and shows the tool window, while a
 * message-bus subscription copies each later notification into a list the tests read. Other
 * members find components by walking the frame's component tree, click buttons, send synthetic
 * mouse events to the mock and trace trees, and connect over JDBC to the proxy port. Swing access
 * goes through onEdt, which runs a block on the event thread and hands back its result or
 * exception, and waitFor polls a condition there until a deadline. open must run before anything
 * that reads project or frame.
 */
package com.pririvo.flowixsql

import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.project.Project
import com.intellij.standin.IdeStandIn
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.event.MouseEvent
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

/** The plugin opened in the IDE stand-in on a project folder, in a real window, as a user has it. */
class Ide(val dir: Path) {
    /**
     * Both ports are chosen once, when the object is built, so defaultConfig, run and connect
     * agree on them for its whole life.
     */
    val localPort = freePort()
    val managePort = freePort()
    /**
     * A copy-on-write list lets the test thread read it while the notification listener adds
     * entries.
     */
    val notifications = CopyOnWriteArrayList<String>()
    /**
     * Set inside open on the event thread; reading project or frame before open throws
     * UninitializedPropertyAccessException.
     */
    lateinit var project: Project
    lateinit var frame: JFrame

    /** Writes flowixsql.yaml with this IDE's ports (unless told not to), then opens the tool window. */
    fun open(config: String? = defaultConfig()): Ide {
        Files.createDirectories(dir)
        // With config null nothing under .flowixsql is created here, so the plugin meets a fresh
        // folder; the default argument is evaluated per call and carries this object's ports.
        config?.let {
            Files.createDirectories(dir.resolve(".flowixsql/mocks"))
            Files.createDirectories(dir.resolve(".flowixsql/traces"))
            Files.writeString(dir.resolve(".flowixsql/flowixsql.yaml"), it)
        }
        onEdt {
            project = IdeStandIn.openProject(dir)
            // Each notification is stored as "TYPE: content", so an INFORMATION notification with
            // content "Created .flowixsql" becomes "INFORMATION: Created .flowixsql".
            project.messageBus.connect().subscribe(Notifications.TOPIC, Notifications { notifications.add("${it.type}: ${it.content}") })
            frame = IdeStandIn.showToolWindows(project)
        }
        return this
    }

    /**
     * trimIndent removes the common leading spaces so the YAML keys start at column zero.
     */
    fun defaultConfig(debug: Boolean = false) = """
        targetHost: "localhost"
        targetPort: 5432
        localPort: $localPort
        managePort: $managePort
        filters: []
        logLevel: INFO
        debug: $debug
        """.trimIndent()

    val mocks: Path get() = dir.resolve(".flowixsql/mocks")
    val traces: Path get() = dir.resolve(".flowixsql/traces")

    /**
     * Takes the first ActionButton under the frame whose text matches, and throws
     * NoSuchElementException if there is none.
     */
    fun button(text: String) = onEdt { all(frame).filterIsInstance<ActionButton>().first { it.text == text } }
    fun enabled(text: String) = onEdt { button(text).isEnabled }
    fun click(text: String) = onEdt { button(text).doClick() }

    /** Clicks Run and waits for the proxy's port. */
    fun run() {
        click("Run")
        waitFor("the proxy") { portOpen(localPort) }
    }

    /**
     * Success means something accepts TCP connections on that port on localhost.
     */
    fun portOpen(port: Int) = runCatching { java.net.Socket("localhost", port).close() }.isSuccess

    /**
     * Trees are counted in the pre-order of the frame's components, so indexes 0 and 1 follow the
     * layout.
     */
    fun tree(index: Int): JTree = onEdt { all(frame).filterIsInstance<JTree>().toList()[index] }
    val mockTree get() = tree(0)
    val traceTree get() = tree(1)

    /** The tree's nodes below its root as "parent/child" paths of their labels. */
    fun labels(tree: JTree): List<String> = onEdt {
        // Each child adds its own path and then its subtree's paths with its label as prefix: a
        // root holding folder sub with mock "select 1 as n" gives ["sub", "sub/select 1 as n"].
        fun walk(node: DefaultMutableTreeNode, prefix: String): List<String> = node.children().toList().flatMap {
            val child = it as DefaultMutableTreeNode
            listOf(prefix + child) + walk(child, "$prefix$child/")
        }
        walk(tree.model.root as DefaultMutableTreeNode, "")
    }

    /**
     * depthFirstEnumeration visits children before parents and includes the root; the first node
     * whose label matches wins, and no match throws NoSuchElementException.
     */
    fun node(tree: JTree, label: String): DefaultMutableTreeNode = onEdt {
        (tree.model.root as DefaultMutableTreeNode).depthFirstEnumeration().toList()
            .map { it as DefaultMutableTreeNode }.first { it.toString() == label }
    }

    /** Sends the mouse event to the tree over the node's row, as a click there does; the dialogs it opens are modal. */
    fun mouse(tree: JTree, node: DefaultMutableTreeNode, id: Int, button: Int, clicks: Int, atIcon: Boolean = false) {
        // invokeAndWait would not return while a modal dialog opened by this event stays up, so
        // the event is only queued and callers find the dialog afterwards with dialog or menuItem.
        SwingUtilities.invokeLater {
            val path = TreePath(node.path)
            // A collapsed parent hides the row, and getPathBounds then returns null and the !!
            // throws.
            tree.expandPath(path.parentPath)
            val bounds = tree.getPathBounds(path)!!
            // x lies 4 pixels inside the row's left edge, on the icon, or 4 inside its right edge,
            // on the label: bounds x 20 and width 100 give 24 or 116; y is the row's middle.
            val x = if (atIcon) bounds.x + 4 else bounds.x + bounds.width - 4
            tree.dispatchEvent(MouseEvent(tree, id, System.currentTimeMillis(), 0, x, bounds.y + bounds.height / 2, clicks, false, button))
        }
    }

    /**
     * Goes through the proxy's local port; preferQueryMode simple makes the driver use the simple
     * query protocol, and socketTimeout bounds each read to 20 seconds.
     */
    fun connect(): Connection = DriverManager.getConnection("jdbc:postgresql://localhost:$localPort/postgres", Properties().apply {
        setProperty("user", "postgres")
        setProperty("password", "postgres")
        setProperty("preferQueryMode", "simple")
        setProperty("socketTimeout", "20")
    })

    fun close() {
        // The check avoids UninitializedPropertyAccessException when open never got that far;
        // afterwards each window Window.getWindows lists, dialogs included, is disposed.
        if (::frame.isInitialized) onEdt { frame.dispose() }
        Window.getWindows().forEach { onEdt { it.dispose() } }
    }

    companion object {
        /**
         * Binding port 0 lets the system pick a free port, which is released again before it is
         * returned.
         */
        fun freePort() = ServerSocket(0).use { it.localPort }

        fun <T> onEdt(block: () -> T): T {
            // invokeAndWait throws when called on the event thread, so a block already there runs
            // directly.
            if (SwingUtilities.isEventDispatchThread()) return block()
            var result: Result<T>? = null
            // runCatching carries the block's exception across, and getOrThrow rethrows it on the
            // calling thread.
            SwingUtilities.invokeAndWait { result = runCatching(block) }
            return result!!.getOrThrow()
        }

        /**
         * Lazy pre-order walk: the root, then each child's whole subtree in component order.
         */
        fun all(root: Component): Sequence<Component> =
            sequenceOf(root) + ((root as? Container)?.components?.asSequence()?.flatMap(::all) ?: emptySequence())

        fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + seconds * 1000L
            // The condition runs on the event thread and an exception from it counts as false, so
            // it may touch Swing or fail while the UI is not ready; it polls each 100 ms up to 20
            // s by default.
            while (!onEdt { runCatching(condition).getOrDefault(false) }) {
                check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
                Thread.sleep(100)
            }
        }

        fun dialog(title: String): JDialog {
            var found: JDialog? = null
            waitFor("dialog $title") {
                found = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it.title == title }
                found != null
            }
            return found!!
        }

        /** The components of that type that follow the label in its row. */
        inline fun <reified T : Component> afterAll(root: Container, label: String): List<T> = onEdt {
            val labelled = all(root).filterIsInstance<javax.swing.JLabel>().first { it.text == label }
            labelled.parent.components.dropWhile { it !== labelled }.filterIsInstance<T>()
        }

        inline fun <reified T : Component> after(root: Container, label: String): T = afterAll<T>(root, label).first()

        /** Clicks later on the Swing thread, as the click may open a modal dialog. */
        fun clickLater(button: javax.swing.AbstractButton) = SwingUtilities.invokeLater { button.doClick() }

        fun button(root: Container, text: String) = onEdt { all(root).filterIsInstance<javax.swing.JButton>().first { it.text == text } }

        /**
         * Popup menus show in their own windows, so the components of each window are searched for
         * a showing item with that text.
         */
        fun menuItem(text: String): javax.swing.JMenuItem {
            var found: javax.swing.JMenuItem? = null
            waitFor("menu item $text") {
                found = Window.getWindows().asSequence().flatMap(::all).filterIsInstance<javax.swing.JMenuItem>()
                    .firstOrNull { it.isShowing && it.text == text }
                found != null
            }
            return found!!
        }
    }
}
