/*
 * Exercises the mock tree and the mock editor dialog through the UI while the proxy runs against
 * PostgreSQL at localhost:5432. Tests either start from an empty project or use running, which
 * writes mocks/sub with numbers.yaml and two CSV files before opening the project so the server
 * loads them. Each step acts through Ide, with mouse events on tree rows, popup menu items and
 * dialog buttons, and then checks the YAML on disk, the tree labels or what queries through the
 * proxy return. Clicks that open modal dialogs are queued with invokeLater helpers and the dialogs
 * found afterwards by title, because a click run on the event thread would not return until its
 * dialog closes.
 */
package com.pririvo.flowixsql

import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.fileEditor.FileEditorManager
import com.pririvo.flowixsql.Ide.Companion.after
import com.pririvo.flowixsql.Ide.Companion.afterAll
import com.pririvo.flowixsql.Ide.Companion.all
import com.pririvo.flowixsql.Ide.Companion.button
import com.pririvo.flowixsql.Ide.Companion.clickLater
import com.pririvo.flowixsql.Ide.Companion.dialog
import com.pririvo.flowixsql.Ide.Companion.menuItem
import com.pririvo.flowixsql.Ide.Companion.onEdt
import com.pririvo.flowixsql.Ide.Companion.waitFor
import com.pririvo.flowixsql.data.Mock
import com.pririvo.flowixsql.data.MockState
import com.pririvo.flowixsql.internal.PGType
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JComboBox
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.tree.DefaultMutableTreeNode
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

class MockTreeTest {
    @TempDir
    lateinit var dir: Path
    private var ide: Ide? = null

    @AfterEach
    fun close() {
        // Stops the server through the UI before the windows close, if the test left it running.
        ide?.let { if (it.enabled("Stop")) it.click("Stop") }
        ide?.close()
    }

    /**
     * Two mocks: the first answers "select 1 as n" from n.csv, and the second, in transaction
     * state T, has columns amount and label read from numbers.csv; tests compare files on disk
     * with this exact text.
     */
    private val numbers = """
        - id: 11111111-1111-1111-1111-111111111111
          condition: select 1 as n
          transactionState: I
          status: SELECT 1
          fields:
          - name: n
            values: [0, 1, 23, 4, -1, 0]
          csvFile: n.csv
        - id: 22222222-2222-2222-2222-222222222222
          condition: select * from flowix_numbers
          transactionState: T
          status: SELECT 1
          fields:
          - name: amount
            values: [0, 1, 1700, -1, 655366, 0]
          - name: label
            values: [0, 2, 1043, -1, 24, 0]
          csvFile: numbers.csv
        """.trimIndent()

    /** A project with mocks/sub/numbers.yaml, its server running and the loaded list applied. */
    private fun running(): Ide {
        val ide = Ide(dir).also { ide = it }
        Files.createDirectories(ide.mocks.resolve("sub"))
        // n.csv answers 100 where PostgreSQL would answer 1, so the two results tell a mock hit
        // from a miss.
        Files.writeString(ide.mocks.resolve("sub/n.csv"), "n\n100\n")
        Files.writeString(ide.mocks.resolve("sub/numbers.csv"), "amount,label\n12.50,twelve\n")
        Files.writeString(ide.mocks.resolve("sub/numbers.yaml"), numbers)
        // The files exist before open, so the server finds them when Run starts it.
        ide.open()
        ide.run()
        // run only waits for the port; this waits until the loaded mocks actually answer.
        waitFor("the mocks to answer") { query(ide, "select 1 as n") == "100" }
        return ide
    }

    /**
     * Each call opens a new connection and returns the first column of the first row, or null for
     * an empty result.
     */
    private fun query(ide: Ide, sql: String): String? = ide.connect().use { connection ->
        connection.createStatement().executeQuery(sql).use { if (it.next()) it.getString(1) else null }
    }

    private fun mockNode(ide: Ide, condition: String) = ide.node(ide.mockTree, condition)

    /**
     * Waits for the chooser's dialog, then selects the file and approves it on the event thread.
     */
    private fun choose(title: String, file: Path) {
        val chooserDialog = dialog(title)
        onEdt {
            val chooser = all(chooserDialog).filterIsInstance<JFileChooser>().single()
            chooser.selectedFile = file.toFile()
            chooser.approveSelection()
        }
    }

    /** The text fields after each label with that text, one for each column. */
    private fun fields(root: java.awt.Container, label: String) =
        all(root).filterIsInstance<JLabel>().filter { it.text == label }.map { after<JTextField>(it.parent, label) }.toList()

    /** Double-clicks the second mock of numbers.yaml and returns its editor. */
    private fun openNumbersEditor(ide: Ide): javax.swing.JDialog {
        // Two BUTTON1 clicks in one MOUSE_CLICKED event act as a double-click on that row.
        ide.mouse(ide.mockTree, mockNode(ide, "select * from flowix_numbers"), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, 2)
        return dialog("Mock Editor")
    }

    @Test
    fun addFolderAddMockAndRemoveIt() {
        val ide = Ide(dir).also { ide = it }.open()
        ide.run()
        // A right-button press on the root row opens the tree's popup menu; menuItem then waits
        // for its entry to show.
        ide.mouse(ide.mockTree, onEdt { ide.mockTree.model.root as DefaultMutableTreeNode }, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, 1)
        // Add Folder opens a modal dialog, so it is clicked later and the dialog found by its
        // title.
        clickLater(menuItem("Add Folder"))
        val folderDialog = dialog("Enter Folder Name")
        onEdt {
            all(folderDialog).filterIsInstance<JTextField>().single().text = "sub"
            // OK closes the dialog before this block returns, so the folder is expected on disk
            // and in the tree right after.
            button(folderDialog, "OK").doClick()
        }
        assertTrue(Files.isDirectory(ide.mocks.resolve("sub")))
        assertEquals(listOf("sub"), ide.labels(ide.mockTree))

        ide.mouse(ide.mockTree, ide.node(ide.mockTree, "sub"), MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, 1)
        clickLater(menuItem("Add Mock"))
        val editor = dialog("Mock Editor")
        // Add Mock already wrote a YAML file when the editor showed, named by eight digits, an
        // underscore and six digits.
        val yaml = ide.mocks.resolve("sub").listDirectoryEntries("*.yaml").single()
        assertTrue(yaml.name.matches(Regex("\\d{8}_\\d{6}\\.yaml")), yaml.name)
        onEdt {
            after<JTextField>(editor, "Condition:").text = "select * from flowix_new"
            button(editor, "+ Add Column").doClick()
            after<JTextField>(editor, "Name:").text = "n"
            after<JTextField>(editor, "Number:").text = "1"
            // The type box is told apart from other combo boxes by a PGType as its first item.
            all(editor).filterIsInstance<JComboBox<*>>().first { it.model.getElementAt(0) is PGType }.selectedItem = PGType.INTEGER
            // creates the CSV next to the YAML and opens it in the editor
            afterAll<ActionButton>(editor, "CSV path:")[1].doClick()
        }
        // The CSV is named after the YAML file with "_1.csv" appended, so a.yaml gives
        // a.yaml_1.csv, and it opens in the IDE's editor.
        val csv = yaml.resolveSibling(yaml.name + "_1.csv")
        assertEquals(csv.name, onEdt { after<JTextField>(editor, "CSV path:").text })
        assertEquals(csv, FileEditorManager.getInstance(ide.project).selectedTextEditor!!.document.file)
        // The header n matches the single field, which the server needs before it takes the mock.
        Files.writeString(csv, "n\n5\n")
        onEdt { button(editor, "OK").doClick() }

        // OK saved the mock with its text values quoted.
        val written = Files.readString(yaml)
        assertTrue(written.contains("condition: \"select * from flowix_new\""), written)
        assertTrue(written.contains("csvFile: \"${csv.name}\""), written)
        // the server reads the new mock: its column, not PostgreSQL's missing table
        waitFor("the server to apply the new mock") {
            ide.connect().use { it.createStatement().executeQuery("select * from flowix_new").metaData.getColumnName(1) == "n" }
        }

        // Remove deletes the whole YAML file; the folder node sub stays.
        ide.mouse(ide.mockTree, mockNode(ide, "select * from flowix_new"), MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, 1)
        clickLater(menuItem("Remove"))
        waitFor("the file to go") { !Files.exists(yaml) }
        assertEquals(listOf("sub"), ide.labels(ide.mockTree))
    }

    @Test
    fun aClickOnTheFolderIconSwitchesItsMocksOffAndOn() {
        val ide = running()
        // atIcon puts the click on the folder's icon, which switches its mocks off; PostgreSQL's
        // answer 1 then shows the mock no longer applies.
        ide.mouse(ide.mockTree, ide.node(ide.mockTree, "sub"), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, 1, atIcon = true)
        waitFor("PostgreSQL to answer") { query(ide, "select 1 as n") == "1" }
        assertEquals(MockState.DISABLED, (mockNode(ide, "select 1 as n").userObject as Mock).state)

        // A second icon click turns them back on, with state ON_FLY and the CSV's 100 again.
        ide.mouse(ide.mockTree, ide.node(ide.mockTree, "sub"), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, 1, atIcon = true)
        waitFor("the mock to answer again") { query(ide, "select 1 as n") == "100" }
        assertEquals(MockState.ON_FLY, (mockNode(ide, "select 1 as n").userObject as Mock).state)
    }

    @Test
    fun theEditorShowsTheMockAndCancelChangesNothing() {
        val ide = running()
        val editor = openNumbersEditor(ide)
        onEdt {
            assertEquals("numbers.yaml", after<JTextField>(editor, "File name:").text)
            assertEquals("select * from flowix_numbers", after<JTextField>(editor, "Condition:").text)
            // T comes from transactionState and SELECT from the status "SELECT 1" of the second
            // mock.
            assertEquals("T", after<JComboBox<*>>(editor, "Transaction state:").selectedItem)
            assertEquals("SELECT", after<JComboBox<*>>(editor, "Query type:").selectedItem)
            assertEquals("numbers.csv", after<JTextField>(editor, "CSV path:").text)
            assertEquals(listOf("amount", "label"), fields(editor, "Name:").map { it.text })
            // Column types in component order: NUMERIC for amount, VARCHAR for label; precision,
            // scale and length are shown from the fields' values lists.
            val types = all(editor).filterIsInstance<JComboBox<*>>().filter { it.model.getElementAt(0) is PGType }.map { it.selectedItem }.toList()
            assertEquals(listOf(PGType.NUMERIC, PGType.VARCHAR), types)
            assertEquals("10", after<JTextField>(editor, "Precision:").text)
            assertEquals("2", after<JTextField>(editor, "Scale").text)
            assertEquals("20", after<JTextField>(editor, "Length:").text)
            after<JTextField>(editor, "Condition:").text = "select 'changed'"
            // clears the CSV
            afterAll<ActionButton>(editor, "CSV path:")[2].doClick()
            assertEquals("", after<JTextField>(editor, "CSV path:").text)
            // Cancel after changing the condition and clearing the CSV must leave the file exactly
            // as written.
            button(editor, "Cancel").doClick()
        }
        assertEquals(numbers, Files.readString(ide.mocks.resolve("sub/numbers.yaml")))
    }

    @Test
    fun okWritesTheEditedMockAndTheServerReadsItBack() {
        val ide = running()
        val editor = openNumbersEditor(ide)
        onEdt {
            after<JTextField>(editor, "Condition:").text = "select * from flowix_changed"
            // 12 replaces the precision 10 read from the file for amount.
            after<JTextField>(editor, "Precision:").text = "12"
            // the remove button of the second column
            all(editor).filterIsInstance<ActionButton>().filter { it.toolTipText == "AllIcons.Diff.Remove" }.toList()[2].doClick()
        }
        assertEquals(listOf("amount"), onEdt { fields(editor, "Name:").map { it.text } })
        // the server takes a mock only when its fields and CSV columns agree: choose a CSV that fits
        val amounts = Files.writeString(ide.mocks.resolve("sub/amounts.csv"), "amount\n12.50\n")
        // The first button after CSV path opens a modal file chooser, hence clickLater and then
        // choose.
        clickLater(afterAll<ActionButton>(editor, "CSV path:")[0])
        choose("Choose CSV File", amounts)
        assertEquals("amounts.csv", onEdt { after<JTextField>(editor, "CSV path:").text })
        onEdt { button(editor, "OK").doClick() }

        val written = Files.readString(ide.mocks.resolve("sub/numbers.yaml"))
        assertTrue(written.contains("condition: \"select * from flowix_changed\""), written)
        // The entry of amount's values that read 655366 in numbers must now read 786438 after the
        // precision change, and label must be gone.
        assertTrue(written.contains("- 786438"), written)
        assertTrue(written.contains("csvFile: \"amounts.csv\""), written)
        assertFalse(written.contains("label"), written)
        // 12.50 is the single value in amounts.csv, so this answer shows the server serving the
        // changed condition from it.
        waitFor("the server to read the changed mock") { query(ide, "select * from flowix_changed") == "12.50" }
        ide.connect().use {
            val meta = it.createStatement().executeQuery("select * from flowix_changed").metaData
            assertEquals(1, meta.columnCount)
            // The precision set in the editor and the unchanged scale 2 reach the client in the
            // result's metadata.
            assertEquals(12, meta.getPrecision(1))
            assertEquals(2, meta.getScale(1))
        }
    }

    @Test
    fun theEditorOpensTheYamlAtTheMockAndRejectsAFileOutsideTheMocks() {
        val ide = running()
        val editor = openNumbersEditor(ide)
        // The two action buttons after File name: are taken in order, the chooser first and then
        // the opener.
        val (choose, open) = afterAll<ActionButton>(editor, "File name:")
        onEdt { open.doClick() }
        val textEditor = FileEditorManager.getInstance(ide.project).selectedTextEditor!!
        assertEquals(ide.mocks.resolve("sub/numbers.yaml"), textEditor.document.file)
        // Opening puts the caret at the second mock's id key; the offset is found in numbers since
        // the file holds that text unchanged.
        assertEquals(numbers.indexOf("id: 22222222"), onEdt { textEditor.caretModel.offset })

        clickLater(choose)
        // outside.yaml sits in the temp folder, not under mocks, so it is refused with an error
        // and the file name field keeps numbers.yaml.
        choose("Choose Mock File", Files.writeString(dir.resolve("outside.yaml"), numbers))
        waitFor("the error") { "ERROR: You should specify a subfolder inside ${ide.mocks}" in ide.notifications }
        assertEquals("numbers.yaml", onEdt { after<JTextField>(editor, "File name:").text })
        onEdt { button(editor, "Cancel").doClick() }
    }

    @Test
    fun aTraceOpensReadOnlyInTheViewer() {
        val ide = Ide(dir).also { ide = it }
        // A trace is mock-format YAML under a per-connection folder; the tree shows connection_1
        // with the mock's condition below it.
        Files.createDirectories(ide.traces.resolve("connection_1"))
        Files.writeString(ide.traces.resolve("connection_1/20260101_120000.yaml"), numbers)
        ide.open()
        ide.run()
        waitFor("the traces") { "connection_1/select * from flowix_numbers" in ide.labels(ide.traceTree) }
        // A double-click on a trace opens the read-only Mock Viewer instead of the editor.
        ide.mouse(ide.traceTree, ide.node(ide.traceTree, "select * from flowix_numbers"), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1, 2)
        val viewer = dialog("Mock Viewer")
        onEdt {
            assertEquals("select * from flowix_numbers", after<JTextField>(viewer, "Condition:").text)
            assertFalse(after<JTextField>(viewer, "Condition:").isEditable)
            assertFalse(after<JComboBox<*>>(viewer, "Query type:").isEnabled)
            assertFalse(button(viewer, "+ Add Column").isVisible)
            button(viewer, "Cancel").doClick()
        }
    }
}
