/*
 * Runs the server from the plugin and checks its life cycle: Run and Stop with the button states
 * that follow, the mock list the server reports for the mocks from writeMocks, tracing into the
 * Traces tree, server notifications shown in the IDE, and debug mode, where the plugin connects to
 * a server the test starts as a separate java process. Queries that match no mock reach PostgreSQL
 * at localhost:5432 through the proxy. close stops a running server through Stop, disposes the
 * windows and kills any hand-started process.
 */
package com.pririvo.flowixsql

import com.pririvo.flowixsql.Ide.Companion.onEdt
import com.pririvo.flowixsql.Ide.Companion.waitFor
import com.pririvo.flowixsql.data.Mock
import com.pririvo.flowixsql.data.MockState
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Window
import java.awt.event.MouseEvent
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

class RunTest {
    @TempDir
    lateinit var dir: Path
    private var ide: Ide? = null
    /**
     * Set only by debugConnectsToAServerStartedByHand; close kills it if Stop did not end it.
     */
    private var handStarted: Process? = null

    @AfterEach
    fun close() {
        ide?.let { if (it.enabled("Stop")) it.click("Stop") }
        ide?.close()
        handStarted?.destroyForcibly()
    }

    /**
     * Three mocks in one file: flowix_users maps the id and name columns of users.csv,
     * flowix_broken asks for a column other that users.csv lacks and so is reported corrupted, and
     * the third has no fields or CSV and a condition that is a prefix of both others.
     */
    private fun writeMocks(mocks: Path) {
        Files.createDirectories(mocks)
        Files.writeString(mocks.resolve("users.csv"), "id,name\n1,alice\n")
        Files.writeString(
            mocks.resolve("users.yaml"), """
            - id: 11111111-1111-1111-1111-111111111111
              condition: select * from flowix_users
              transactionState: I
              status: SELECT 1
              fields:
              - name: id
                values: [0, 1, 23, 4, -1, 0]
              - name: name
                values: [0, 2, 25, -1, -1, 0]
              csvFile: users.csv
            - id: 22222222-2222-2222-2222-222222222222
              condition: select * from flowix_broken
              transactionState: I
              status: SELECT 1
              fields:
              - name: other
                values: [0, 1, 23, 4, -1, 0]
              csvFile: users.csv
            - id: 33333333-3333-3333-3333-333333333333
              condition: select * from flowix
              transactionState: I
              status: UPDATE 1
            """.trimIndent()
        )
    }

    private fun mock(ide: Ide, condition: String) = ide.node(ide.mockTree, condition).userObject as Mock

    /**
     * Asks the tree's renderer for the component it would paint for the node's row and returns its
     * icon's string form, which the tests compare with icon resource paths.
     */
    private fun icon(tree: JTree, label: String): String = onEdt {
        val node = ide!!.node(tree, label)
        val row = tree.getRowForPath(TreePath(node.path))
        (tree.cellRenderer.getTreeCellRendererComponent(tree, node, false, false, node.isLeaf, row, false) as JLabel).icon.toString()
    }

    @Test
    fun runStartsTheServerMarksTheMocksAndStopQuitsIt() {
        val ide = Ide(dir).also { ide = it }
        writeMocks(ide.mocks)
        // "INFO" appears only in the logLevel line of defaultConfig, so this sets logLevel to
        // FINEST.
        ide.open(ide.defaultConfig().replace("INFO", "FINEST"))
        ide.run()
        // While the server runs, Run is off, Stop and Start Trace are on, and Stop Trace stays off
        // until tracing starts.
        assertFalse(ide.enabled("Run"))
        assertTrue(ide.enabled("Stop"))
        assertTrue(ide.enabled("Start Trace"))
        assertFalse(ide.enabled("Stop Trace"))

        // the server answers with the loaded list and the corrupted mock's errors
        waitFor("the corrupted mock") { mock(ide, "select * from flowix_broken").state == MockState.CORRUPTED }
        assertEquals(MockState.ON_FLY, mock(ide, "select * from flowix_users").state)
        assertEquals("/icons/m.svg", icon(ide.mockTree, "select * from flowix_users"))
        assertEquals("/icons/m_err.svg", icon(ide.mockTree, "select * from flowix_broken"))
        // The tooltip is read for a mouse position 5 pixels right of and 2 below the row's
        // top-left corner, and polled until the error text is there.
        waitFor("the tooltip") {
            val tree = ide.mockTree
            val bounds = tree.getPathBounds(TreePath(ide.node(tree, "select * from flowix_broken").path))!!
            tree.getToolTipText(MouseEvent(tree, MouseEvent.MOUSE_MOVED, 0, 0, bounds.x + 5, bounds.y + 2, 0, false))
                ?.contains("Field 'other' not found in file 'users.csv'") == true
        }

        // the server runs with the ports of flowixsql.yaml; its FINEST log must not stall it
        ide.connect().use { connection ->
            repeat(300) { connection.createStatement().executeQuery("select $it").close() }
            // users.csv has one row, 1 and alice, so next moves onto it and name reads alice.
            val rs = connection.createStatement().executeQuery("select * from flowix_users")
            rs.next()
            assertEquals("alice", rs.getString("name"))
        }

        // After Stop the local port closes, the mock tree empties and the buttons return to their
        // state before Run.
        ide.click("Stop")
        waitFor("the server to stop") { !ide.portOpen(ide.localPort) }
        assertTrue(ide.labels(ide.mockTree).isEmpty())
        assertTrue(ide.enabled("Run"))
        assertFalse(ide.enabled("Stop"))
        assertFalse(ide.enabled("Start Trace"))
    }

    @Test
    fun tracesAppearInTheTracesTabWhileTracing() {
        val ide = Ide(dir).also { ide = it }.open()
        ide.run()
        // Only while tracing do queries through the proxy show up in the Traces tree, as the query
        // text under a parent folder.
        ide.click("Start Trace")
        assertFalse(ide.enabled("Start Trace"))
        assertTrue(ide.enabled("Stop Trace"))
        ide.connect().use { it.createStatement().executeQuery("select 42 as answer").close() }
        // endsWith, because the parent folder's label is not fixed by the test.
        waitFor("the trace in the tree") { ide.labels(ide.traceTree).any { it.endsWith("/select 42 as answer") } }
        assertEquals("/icons/trace.svg", icon(ide.traceTree, "select 42 as answer"))
        ide.click("Stop Trace")
        assertTrue(ide.enabled("Start Trace"))
        assertFalse(ide.enabled("Stop Trace"))
    }

    @Test
    fun serverNotificationsShowAndItsQuitStopsThePlugin() {
        val ide = Ide(dir).also { ide = it }
        writeMocks(ide.mocks)
        ide.open()
        ide.run()
        waitFor("the loaded list") { mock(ide, "select * from flowix_broken").state == MockState.CORRUPTED }
        // "select * from flowix_users" contains two mocks' conditions
        ide.connect().use { it.createStatement().executeQuery("select * from flowix_users").close() }
        waitFor("the notification") {
            // startsWith, because the notification goes on after this text; the query in it is cut
            // after 25 characters and followed by "...".
            ide.notifications.any { it.startsWith("INFORMATION: Query 'select * from flowix_user...' matches more than one mock") }
        }

        // a TLS client makes the server report an error and quit
        Socket("localhost", ide.localPort).use { it.getOutputStream().write(byteArrayOf(0x16, 3, 1, 0, 5, 1, 0, 0, 1, 0)) }
        waitFor("the error ${ide.notifications}") { "ERROR: TlS was detected. Flowixsql server does not support TLS" in ide.notifications }
        // Once the server has quit, the plugin resets itself: Run is enabled again and the mock
        // tree is empty.
        waitFor("the plugin to stop") { ide.enabled("Run") && ide.labels(ide.mockTree).isEmpty() }
        assertFalse(ide.enabled("Stop"))
    }

    @Test
    fun debugConnectsToAServerStartedByHand() {
        val ide = Ide(dir).also { ide = it }
        writeMocks(ide.mocks)
        // With debug true, Run only opens the management connection, so localPort stays closed and
        // run would time out here.
        ide.open(ide.defaultConfig(debug = true))
        // with no server yet the connection fails, and the mock tree keeps its menu closed
        ide.click("Run")
        waitFor("the error") { "ERROR: Could not create management connection" in ide.notifications }
        ide.mouse(ide.mockTree, onEdt { ide.mockTree.model.root as DefaultMutableTreeNode }, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, 1)
        // The mouse event was queued on the event thread before this check, so it has been handled
        // when no showing menu item is found.
        assertTrue(onEdt { Window.getWindows().asSequence().flatMap(Ide::all).none { it is JMenuItem && it.isShowing } })
        // The server JAR gets the IDE's two ports and folders as arguments, and its combined
        // output goes to server.log in the temp folder.
        handStarted = ProcessBuilder(
            "java", "-jar", Path.of("../002_pririvo/target/flowixsql.jar").toString(), "-lp=${ide.localPort}", "-mp=${ide.managePort}",
            "--mock-path=${ide.mocks}", "--trace-path=${ide.traces}"
        ).redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start()
        waitFor("the server started by hand") { ide.portOpen(ide.localPort) }
        // run returns quickly now, as the hand-started server already listens on localPort.
        ide.run()
        waitFor("the loaded list") { mock(ide, "select * from flowix_broken").state == MockState.CORRUPTED }
        // the plugin started no server of its own: stopping quits the one started by hand
        ide.click("Stop")
        // waitFor returns true only if the process exits within 10 seconds.
        assertTrue(handStarted!!.waitFor(10, TimeUnit.SECONDS))
    }
}
