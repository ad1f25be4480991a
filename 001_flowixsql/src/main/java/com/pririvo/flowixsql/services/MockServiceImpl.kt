/*
 * Keeps an in-memory list of mocks read from YAML files and mirrors a directory into a TreeElement
 * tree, with each subdirectory as a MockFolder node and each parsed mock as a leaf. Loading walks
 * the directory recursively and parses every .yaml file. The reload methods rebuild the tree only
 * when the changed path lies under the watched directory. Saving and deleting regroup mocks from
 * the list by file and rewrite that whole file, so the list must match the current load before
 * either is called.
 */
package com.pririvo.flowixsql.services

import com.pririvo.flowixsql.IJLogger
import com.pririvo.flowixsql.LoggerFacade
import com.pririvo.flowixsql.SoutLogger
import com.pririvo.flowixsql.data.Mock
import com.pririvo.flowixsql.data.MockFolder
import com.pririvo.flowixsql.data.MockState
import com.pririvo.flowixsql.data.serialization.FileAccessor
import com.pririvo.flowixsql.data.serialization.JacksonYamlWriter
import com.pririvo.flowixsql.data.serialization.MockParser
import com.pririvo.flowixsql.data.serialization.NioFileAccessor
import com.pririvo.flowixsql.data.serialization.SnakeYamlReader
import com.pririvo.flowixsql.data.serialization.YamlReader
import com.pririvo.flowixsql.data.serialization.YamlWriter
import com.pririvo.flowixsql.deserializeJson
import com.pririvo.flowixsql.ui.TreeElement
import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.openapi.application.ApplicationManager
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

class MockServiceImpl(private val fileAccessor: FileAccessor) : MockService {

    /**
     * Holds the mocks from the last mock-directory load plus any created since; saveMock and
     * deleteMock read it to find the other mocks sharing a file, while trace loads never change
     * it.
     */
    private val mocks = mutableListOf<Mock>()

    private val nioFileAccessor = NioFileAccessor()
    private val yamlReader: YamlReader = SnakeYamlReader(fileAccessor)
    private val yamlWriter: YamlWriter = JacksonYamlWriter(nioFileAccessor)

    /**
     * Uses the IntelliJ logger when an IDE application exists, otherwise falls back to standard
     * output.
     */
    private val log: LoggerFacade = if (ApplicationManager.getApplication() != null) IJLogger(MockServiceImpl::class.java) else SoutLogger(MockServiceImpl::class.java)

    override fun updateMockTree(message: String, node: TreeElement) {
        // The message is a JSON array of UUIDs; every mock under the node whose id appears in it
        // becomes ON_FLY, and every other mock becomes CORRUPTED.
        val ids: List<UUID> = message.deserializeJson(object : TypeReference<List<UUID>>() {})
        setLoadedFlag(node, ids)
    }

    /**
     * Recurses through folders; any node holding something other than a MockFolder or Mock stops
     * the walk with an IllegalStateException from error.
     */
    private fun setLoadedFlag(parent: TreeElement, loadedIds: List<UUID>) {
        parent.children.forEach { node ->
            when (val obj = node.obj) {
                is MockFolder -> {
                    setLoadedFlag(node, loadedIds)
                }
                is Mock -> {
                    obj.state = if (loadedIds.contains(obj.id)) MockState.ON_FLY else MockState.CORRUPTED
                }
                else -> error("unknown userObject ${node.obj}")
            }
        }
    }

    /**
     * The node must hold a MockFolder or the cast throws; the inverted folder flag is pushed to
     * all descendants, whatever their own flags were.
     */
    override fun switchState(node: TreeElement): TreeElement {
        val mf = node.obj as MockFolder
        return switchState(node, !mf.enabled)
    }

    /**
     * Folders take the flag, mocks map true to ON_FLY and false to DISABLED, and other node types
     * are left untouched.
     */
    private fun switchState(element: TreeElement, enabled: Boolean): TreeElement {
        when (val obj = element.obj) {
            is MockFolder -> {
                obj.enabled = enabled
                element.children.forEach { switchState(it, enabled) }
            }
            is Mock -> {
                obj.state = if (enabled) MockState.ON_FLY else MockState.DISABLED
            }
        }
        return element
    }

    override fun loadMocks(root: TreeElement, mockDirectory: File?): TreeElement {
        // A null directory throws here; the root is replaced with an enabled folder named after
        // the directory.
        val name = mockDirectory!!.name
        root.obj = MockFolder(name, true)
        mocks.clear()
        mocks.addAll(fillTree(root, mockDirectory))
        return root
    }

    override fun loadMocksIfRequired(changedFile: String, root: TreeElement, mockDirectory: File): TreeElement {
        val changed = Paths.get(changedFile).normalize()
        val dir = Paths.get(mockDirectory.path).normalize()
        // Path.startsWith compares whole name elements, so /a/mocks2/x.yaml does not match
        // /a/mocks, while the normalized /a/mocks/../mocks/x.yaml does.
        if (changed.startsWith(dir)) {
            mocks.clear()
            mocks.addAll(fillTree(root, mockDirectory))
        }
        return root
    }

    override fun loadTraces(root: TreeElement, logDirectory: File?): TreeElement {
        val name = logDirectory!!.name
        root.obj = MockFolder(name, true)
        // The returned mocks are discarded, so trace loading rebuilds only the tree and leaves the
        // mock list as it was.
        fillTree(root, logDirectory)
        return root
    }

    override fun loadTracesIfRequired(changedFile: String, root: TreeElement, logDirectory: File): TreeElement {
        val changed = Paths.get(changedFile).normalize()
        val dir = Paths.get(logDirectory.path).normalize()
        if (changed.startsWith(dir)) {
            fillTree(root, logDirectory)
        }
        return root
    }

    private fun fillTree(root: TreeElement, dir: File?): List<Mock> {
        if (dir == null) {
            return mutableListOf()
        }
        // Clearing first makes a reload replace the tree instead of appending duplicates; a null
        // directory returns early and leaves the tree unchanged.
        root.children.clear()
        return mutableListOf<Mock>().also { mocks ->
            dir.listFiles()?.forEach {
                scan(it, mocks, root)
            }
        }
    }

    private fun scan(file: File, loaded: MutableList<Mock>, treeNode: TreeElement) {
        when {
            !file.exists() -> {
                return
            }

            file.isDirectory -> {
                val name = file.name
                TreeElement(MockFolder(name, true)).apply {
                    treeNode.children.add(this)
                    file.listFiles()?.forEach { scan(it, loaded, this) }
                }
            }

            // The match ignores case, so "a.YAML" is parsed while "a.yml" is skipped.
            file.extension.equals("yaml", true) -> {
                loadMock(file.path).also {
                    loaded.addAll(it)
                    it.forEach { item ->
                        treeNode.children.add(TreeElement(item))
                    }
                }
            }

            else -> {
                //not interested in other files
            }
        }
    }

    private fun loadMock(path: String): List<Mock> {
        val file = Paths.get(path)
        return MockParser(yamlReader).parse(file)
    }

    override fun saveMock(mock: Mock) {
        // Mocks stored in the same file are collected; removing by id and appending replaces the
        // stored copy, which moves the edited mock to the end of the file.
        val forSerializing = mocks.filter { it.mockPath == mock.mockPath && it.mockFileName == mock.mockFileName }.toMutableList()
        //update or add
        forSerializing.removeIf { it.id == mock.id }
        forSerializing.add(mock)
        yamlWriter.writeYaml(forSerializing, mock.fullMockPath)
        log.info("Saved: ${mock.id}")
        // When the mock has moved to another file, the old file is rewritten with the list's mocks
        // whose path still equals the starting path.
        if (mock.fullMockPath != mock.startFullMockPath) {
            val mockFromOldFile = mocks.filter { it.fullMockPath == mock.startFullMockPath }
            yamlWriter.writeYaml(mockFromOldFile, mock.startFullMockPath)
        }
    }

    override fun deleteMock(mock: Mock): MockService.DeletingResult {
        // Excludes this exact instance by reference, so the remaining mocks decide whether the
        // file is removed or rewritten.
        val mocksFromCurrentFile = mocks.filter { it.mockPath == mock.mockPath && it.mockFileName == mock.mockFileName && it !== mock }
        mocks.remove(mock)
        return if (mocksFromCurrentFile.isEmpty()) {
            //if no mocks left in yaml - delete file
            Files.delete(mock.fullMockPath)
            MockService.DeletingResult.FILE_DELETED
        } else {
            //or rewrite file
            yamlWriter.writeYaml(mocksFromCurrentFile, mock.fullMockPath)
            MockService.DeletingResult.FILE_SAVED
        }
    }

    override fun newMock(nodePath: String): Mock {
        // The file name comes from the local time down to the second.
        val fileName = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".yaml"
        val mockPath = nioFileAccessor.createFile(nodePath, fileName)
        val mock = Mock(
            id = UUID.randomUUID(),
            condition = "<empty>",
            status = "SELECT 0",
            mockPath = mockPath.parent.toString(),
            mockFileName = fileName,
            state = MockState.ON_FLY
        )
        // Registering the mock first lets later saves and deletes of its file include it; saveMock
        // then writes the new file.
        mocks.add(mock)
        log.info("Created mock: ${mock.id}")
        saveMock(mock)
        return mock
    }

    override fun newMockDir(parentPath: String, nodePath: String): String {
        // Joins the two parts with "/" and returns the created directory path as a string.
        return fileAccessor.createDirs("$parentPath/$nodePath").toString()
    }
}
