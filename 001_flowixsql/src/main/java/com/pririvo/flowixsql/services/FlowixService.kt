/*
 * Runs the external server process for one project and fronts the mock and trace tree operations.
 * The constructor subscribes to message bus topics: connect and disconnect events toggle `ready`,
 * a quit event stops the server, and server notifications become IDE error or info balloons.
 * `initialize` loads configuration and installs the server, `start` launches it with `java -jar`,
 * and `stop` destroys it and resets the toolbar. The mock operations take their directories from
 * `ConfigService`, delegate file work to `MockServiceImpl`, then reload the affected virtual
 * files. `switchState` also pushes the affected mock ids to the running server through
 * `ManagerService`.
 */
package com.pririvo.flowixsql.services

import com.pririvo.flowixsql.IJLogger
import com.pririvo.flowixsql.LoggerFacade
import com.pririvo.flowixsql.SoutLogger
import com.pririvo.flowixsql.notifyError
import com.pririvo.flowixsql.notifyInfo
import com.pririvo.flowixsql.refreshToolbar
import com.pririvo.flowixsql.submitEvent
import com.pririvo.flowixsql.actions.ToolbarState
import com.pririvo.flowixsql.configuration.Keys
import com.pririvo.flowixsql.data.Mock
import com.pririvo.flowixsql.data.MockFolder
import com.pririvo.flowixsql.data.serialization.VirtualFileAccessor
import com.pririvo.flowixsql.listeners.AppConnected
import com.pririvo.flowixsql.listeners.AppDisconnected
import com.pririvo.flowixsql.listeners.QuitEvent
import com.pririvo.flowixsql.listeners.StringMessageEvent
import com.pririvo.flowixsql.listeners.Topics
import com.pririvo.flowixsql.ui.TreeElement
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.io.File
import java.nio.file.Paths
import java.util.UUID

@Service(Service.Level.PROJECT)
class FlowixService(private val project: Project) : Disposable {

    private val configService: ConfigService
    private val managerService: ManagerService
    private val mockService = MockServiceImpl(VirtualFileAccessor())
    private var process: Process? = null
    private var shutdownHook: Thread? = null
    /**
     * Uses the IDE logger when a platform Application exists and falls back to the console logger
     * otherwise.
     */
    private val logger: LoggerFacade = if (ApplicationManager.getApplication() != null) {
        IJLogger(FlowixService::class.java)
    } else {
        SoutLogger(FlowixService::class.java)
    }

    /**
     * True only between an APP_CONNECTED event and the next APP_DISCONNECTED or quit event; only
     * the subscriptions below change it.
     */
    var ready:Boolean = false
        private set

    init {
        configService = project.service<ConfigService>()
        managerService = project.service<ManagerService>()
        // Registered in `init`, so readiness tracking starts as soon as the service is first
        // obtained from the project.
        project.messageBus.connect().apply {
            subscribe<AppConnected>(Topics.APP_CONNECTED, AppConnected {
                this@FlowixService.ready = true
            })
            subscribe<AppDisconnected>(Topics.APP_DISCONNECTED, AppDisconnected {
                this@FlowixService.ready = false
            })
            // A server quit both clears readiness and runs `stop`, which clears the mock tree and
            // resets the toolbar.
            subscribe<QuitEvent>(Topics.SERVER_QUIT_EVENT, QuitEvent {
                this@FlowixService.ready = false
                this@FlowixService.stop()
            })
            // The first character is a flag and the rest is the text. For example, "EPort busy"
            // shows the error "Port busy", and "Xdone" shows the info "done". Any first character
            // other than 'E' counts as info, and the message must not be empty.
            subscribe<StringMessageEvent>(Topics.SERVER_NOTIFICATION_EVENT, StringMessageEvent { msg: String ->
                val error = msg.first() == 'E'
                val body = msg.substring(1)
                if (error) {
                    project.notifyError(body)
                } else {
                    project.notifyInfo(body)
                }
            })
        }
    }

    /**
     * The server is installed only if the configuration loads; otherwise the user sees an error
     * and nothing is installed.
     */
    fun initialize() {
        val success = configService.loadConfiguration()
        if (success) {
            configService.installServer()
        } else {
            project.notifyError("Could not load configuration")
        }
    }

    /**
     * Reloads configuration before each launch; if loading fails it returns without a process and
     * without a notification.
     */
    fun start() {
        val ready = configService.loadConfiguration()
        if (ready) {
            startServer()
        }
    }

    private fun startServer() {
        val jarPath = configService.getJarPath()
        val javaHome = System.getProperty("java.home")
        // Runs the server on the same Java runtime as the IDE, for example `<java.home>/bin/java`.
        val javaBin: String = Paths.get(javaHome, "bin", "java").toString()
        // The configured arguments are spread after the jar path, so they reach the server's main
        // method rather than the JVM.
        val pb = ProcessBuilder(javaBin, "-jar", jarPath, *configService.getArguments())
        val devMode = System.getenv("FLOWIXSQL_DEV_MODE")
        // Only the exact value "on" sends the server's output to the IDE's own streams.
        if (devMode == "on") {
            pb.redirectOutput(ProcessBuilder.Redirect.INHERIT)
            pb.redirectError(ProcessBuilder.Redirect.INHERIT)
        } else {
            // nothing reads the server's output: undrained, a full pipe would block its writes
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD)
            pb.redirectError(ProcessBuilder.Redirect.DISCARD)
        }
        // The server runs with the configuration folder as its working directory, so any relative
        // paths it uses resolve there.
        pb.directory(File(configService.configPath))
        process = pb.start()

        // The hook reads the `process` field when the JVM shuts down, so it destroys whichever
        // process is current at that moment.
        val hook: Thread = Thread {
            logger.info("Destroying the server process...")
            process?.destroy()
        }
        Runtime.getRuntime().addShutdownHook(hook)
        shutdownHook = hook
    }

    fun stop() {
        // The mock tree is cleared before the process is destroyed.
        project.submitEvent(Topics.MOCK_TREE_CLEARING_EVENT)
        process?.destroy()
        // Unregisters the hook so a stopped server is not destroyed again at JVM exit; clearing
        // the field makes a second `stop` skip the removal.
        shutdownHook?.let { Runtime.getRuntime().removeShutdownHook(it) }
        shutdownHook = null
        // After a stop the toolbar allows running again but not tracing.
        project.putUserData(Keys.TOOLBAR_STATE, ToolbarState(canRun = true, canTrace = false))
        refreshToolbar(project)
    }

    fun updateMockTree(message: String, node: TreeElement) {
        mockService.updateMockTree(message, node)
    }

    override fun dispose() {

    }

    /**
     * Updates mocks tree from configured mocks directory
     */
    fun loadMocks(root: TreeElement): TreeElement {
        return mockService.loadMocks(root, this.configService.getMockDirectory())
    }

    /**
     * Updates mocks tree from source if changedFile required to update tree
     */
    fun loadMocksIfRequired(changedFile: String, root: TreeElement): TreeElement {
        return mockService.loadMocksIfRequired(changedFile, root, this.configService.getMockDirectory())
    }


    /**
     * Updates traces tree from configured logging directory
     */
    fun loadTraces(root: TreeElement): TreeElement {
        return mockService.loadTraces(root, this.configService.getLogDirectory())
    }

    fun loadTracesIfRequired(changedFile: String, root: TreeElement): TreeElement {
        return mockService.loadTracesIfRequired(changedFile, root, this.configService.getLogDirectory())
    }

    fun saveMock(mock: Mock) {
        mockService.saveMock(mock)
        // Reloads the file at the mock's current path so open editors and the file tree show the
        // saved content.
        reloadVirtualFile(mock.fullMockPath.toString())
        if (mock.fullMockPath != mock.startFullMockPath) {
            // update file tree if mock name was changed
            reloadVirtualFile(mock.startFullMockPath.toString())
        }
        project.notifyInfo("Saved ${mock.mockFileName}")
    }

    fun deleteMock(mock: Mock) {
        // For FILE_SAVED the file still holds other content and is reloaded; for FILE_DELETED
        // there is nothing left to reload.
        when (mockService.deleteMock(mock)) {
            MockService.DeletingResult.FILE_SAVED -> {
                project.notifyInfo("Saved ${mock.mockFileName}")
                reloadVirtualFile(mock.startFullMockPath.toString())
            }

            MockService.DeletingResult.FILE_DELETED -> {
                project.notifyInfo("Deleted ${mock.mockFileName}")
            }
        }
        logger.info("removed mock: ${mock.id}")
    }

    fun newMock(nodePath: String): Mock {
        // `nodePath` is resolved against the parent of the mock directory, so it includes the mock
        // folder's own name. For example, a mock directory of /cfg/mocks with "mocks/a" gives
        // "/cfg/mocks/a".
        val path = configService.getMockDirectory().parent + "/" + nodePath
        val mock = mockService.newMock(path)
        project.notifyInfo("Created mock: ${mock.id}")
        return mock
    }

    fun newFolder(nodePath: String): String {
        val root = configService.getMockDirectory().parent
        return mockService.newMockDir(root, nodePath)
    }

    private fun reloadVirtualFile(path: String) {
        // If the virtual file system does not know the path, nothing is reloaded.
        val virtualFile: VirtualFile? = VirtualFileManager.getInstance().findFileByUrl("file://$path")
        if (virtualFile == null) return
        // Reloading a document and refreshing a file need write access, so both are queued onto
        // the UI thread inside a write action.
        ApplicationManager.getApplication().invokeLater {
            ApplicationManager.getApplication().runWriteAction {
                val docManager = FileDocumentManager.getInstance()
                // Only documents already loaded in memory are reloaded; no new document is
                // created.
                val document: Document? = docManager.getCachedDocument(virtualFile)
                if (document != null) {
                    docManager.reloadFromDisk(document)
                }
                // Synchronous, non-recursive refresh of this single file.
                virtualFile.refresh(false, false)
            }
        }
    }

    fun switchState(el: TreeElement): TreeElement {
        if (el.obj !is MockFolder) {
            throw IllegalArgumentException("This type not supported")
        }
        // Reads the folder's state before switching it. A folder that was enabled (`true`) has its
        // mocks disabled on the server, and a disabled one has them enabled.
        val enable = (el.obj as MockFolder).enabled
        val changedElement = mockService.switchState(el)
        // Ids come from the element returned by the switch, so nested folders are included.
        val ids = collectMockIds(changedElement)
        if (enable) {
            this.managerService.disableMocks(ids)
        } else {
            this.managerService.enableMocks(ids)
        }
        return changedElement
    }

    /**
     * Walks the tree depth-first and flattens mocks from all nested folders into one list in child
     * order. An empty folder yields an empty list. Any node that is neither a mock nor a folder
     * throws and aborts the whole walk.
     */
    private fun collectMockIds(treeElement: TreeElement): List<UUID> {
        val output = ArrayList<UUID>()
        val children: List<TreeElement> = treeElement.children
        for (e in children) {
            val list: List<UUID> = when (e.obj) {
                is Mock -> {
                    listOf((e.obj as Mock).id)
                }
                is MockFolder -> {
                    collectMockIds(e)
                }
                else -> {
                    throw IllegalArgumentException("Unsupported node type")
                }
            }
            output.addAll(list)
        }

        return output
    }
}
