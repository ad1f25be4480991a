/*
 * Per-project service that owns the .flowixsql folder under the project base path. It creates the
 * folder with traces and mocks subfolders and a default flowixsql.yaml, excludes the folder from
 * indexing, parses the YAML into a FlowixConfig, and turns that config into arguments for the
 * server jar it installs. Paths go into project user data at construction. The parsed config
 * exists only after loadConfiguration succeeds, so getManagePort and getArguments must be called
 * after it.
 */
package com.pririvo.flowixsql.services

import com.pririvo.flowixsql.IJLogger
import com.pririvo.flowixsql.LoggerFacade
import com.pririvo.flowixsql.SoutLogger
import com.pririvo.flowixsql.notifyInfo
import com.pririvo.flowixsql.writeTo
import com.pririvo.flowixsql.FLOWIX_DEFAULT_CONFIG
import com.pririvo.flowixsql.actions.ToolbarState
import com.pririvo.flowixsql.configuration.FlowixConfig
import com.pririvo.flowixsql.configuration.Keys
import com.pririvo.flowixsql.configuration.NetworkServerInstaller
import com.pririvo.flowixsql.configuration.ResourceServerInstaller
import com.pririvo.flowixsql.configuration.ServerInstaller
import com.pririvo.flowixsql.data.serialization.FlowixConfigParser
import com.pririvo.flowixsql.data.serialization.SnakeYamlReader
import com.pririvo.flowixsql.data.serialization.VirtualFileAccessor
import com.pririvo.flowixsql.data.serialization.YamlReader
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

@Service(Service.Level.PROJECT)
class ConfigService(private val project: Project) {
    private val flowixFileName = "flowixsql.yaml"
    /**
     * Null until loadFlowixConfig parses successfully, and a later failed parse keeps the earlier
     * value.
     */
    private var flowixConfig: FlowixConfig? = null

    /**
     * Built by string concatenation from the project base path, and every other path in this class
     * derives from it.
     */
    val configPath: String = project.basePath + "/.flowixsql"
    private val yamlReader: YamlReader = SnakeYamlReader(VirtualFileAccessor())
    /**
     * True whenever the variable is set at all, and it selects the installer in installServer.
     */
    private val networkInstaller = System.getenv("FX_NETWORK_INSTALLER") != null
    /**
     * Uses IJLogger only when the platform application exists, otherwise SoutLogger.
     */
    private val logger: LoggerFacade = if (ApplicationManager.getApplication() != null) {
        IJLogger(ConfigService::class.java)
    } else {
        SoutLogger(ConfigService::class.java)
    }

    /**
     * Stores the base path, the mock directory and a new ToolbarState in project user data at
     * construction, so they are available before any configuration is created or loaded.
     */
    init {
        project.putUserData(Keys.FLOWIX_PATH, configPath)
        project.putUserData(Keys.MOCK_PATH, getMockDirectory())
        project.putUserData(Keys.TOOLBAR_STATE, ToolbarState(true, false))
    }

    fun getJarPath(): String {
        return "$configPath/flowixsql.jar"
    }

    /**
     * Throws NullPointerException unless loadConfiguration has parsed the config first.
     */
    fun getManagePort(): Int {
        return flowixConfig!!.managePort
    }

    fun getLogDirectory(): File {
        return File("$configPath/traces")
    }

    fun loadConfiguration(): Boolean {
        // The && short-circuits, so if the config file cannot be written nothing is parsed. A
        // parsed config with debug true is still stored but makes the call return false: create
        // ok, parse ok, debug true gives false.
        val loaded = createConfigIfNotExists() && loadFlowixConfig()
        if (flowixConfig?.debug == true) {
            return false
        }

        return loaded
    }

    fun installServer() {
        // Picks NetworkServerInstaller when FX_NETWORK_INSTALLER is set, otherwise
        // ResourceServerInstaller, and hands either one getJarPath() as its target.
        val installer: ServerInstaller = if (networkInstaller) {
            NetworkServerInstaller(project)
        } else {
            ResourceServerInstaller()
        }

        installer.install(getJarPath())
    }

    fun getMockDirectory(): File {
        return File("$configPath/mocks")
    }

    private fun createConfigIfNotExists(): Boolean {
        var result = true
        // Returns false with nothing created when the project has no base path.
        val projectPath = project.basePath ?: return false
        val flowixDir = File(projectPath, ".flowixsql")

        // Subfolders and the indexing exclusion are handled only when .flowixsql itself is
        // missing, so an existing folder that lacks traces or mocks is left as is.
        if (!flowixDir.exists()) {
            flowixDir.mkdirs()

            val tracesDir = File(flowixDir, "traces")
            val mocksDir = File(flowixDir, "mocks")
            tracesDir.mkdirs()
            mocksDir.mkdirs()
            excludeFromIndexing()
        }

        val flowixConfigFile = File(flowixDir, flowixFileName)
        // The default config is written only when absent, so user edits survive. The write result
        // becomes the return value, and the notice follows the attempt.
        if (!flowixConfigFile.exists()) {
            result = FLOWIX_DEFAULT_CONFIG.writeTo(flowixConfigFile)
            project.notifyInfo("Created .flowixsql")
        }

        return result
    }

    private fun excludeFromIndexing() {
        // Refreshes the virtual file system so the folder just made through java.io is found, and
        // throws if it still is not.
        val flowixDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath)
            ?: throw IllegalStateException(".flowixsql not found")

        // Only the project's first module is considered, and with no modules the folder stays
        // indexed.
        val module = ModuleManager.getInstance(project).modules.firstOrNull() ?: return

        // Root model changes must run inside a write action, and the modifiable model is either
        // committed or disposed on every path.
        ApplicationManager.getApplication().runWriteAction {
            val modifiableModel = ModuleRootManager.getInstance(module).modifiableModel
            // Picks the first content entry whose path is a string prefix of the folder path.
            val contentEntry = modifiableModel.contentEntries.firstOrNull {
                it.file?.path?.let { entryPath -> flowixDir.path.startsWith(entryPath) } == true
            }

            if (contentEntry != null) {
                contentEntry.addExcludeFolder(flowixDir)
                modifiableModel.commit()
            } else {
                modifiableModel.dispose()
            }
        }
    }

    private fun loadFlowixConfig(): Boolean {
        val file: Path = Paths.get("$configPath/$flowixFileName")
        // The parser yields null on failure, which returns false and leaves any earlier config in
        // place.
        val config = FlowixConfigParser(yamlReader).parse(file) ?: return false
        flowixConfig = config
        return true
    }

    fun getArguments(): Array<String> {
        // Needs a prior successful loadConfiguration, otherwise this throws.
        val config = flowixConfig ?: throw IllegalStateException("flowixConfig is not initialized")

        val args: MutableList<String> = mutableListOf()
        args.add("-lp=${config.localPort}")
        args.add("-tp=${config.targetPort}")
        args.add("-mp=${config.managePort}")
        args.add("-th=${config.targetHost}")
        args.add("--mock-path=${getMockDirectory().path}")
        args.add("--trace-path=${getLogDirectory().path}")

        // Filters are joined with commas and omitted when empty, so [a, b] gives -filters=a,b.
        if (config.filters.isNotEmpty()) {
            args.add("-filters=${config.filters.joinToString(",")}")
        }

        args.add("-ll=${config.logLevel}")

        return args.toTypedArray()
    }
}
