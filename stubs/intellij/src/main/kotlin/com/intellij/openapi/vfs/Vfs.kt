// Stand-in for the IntelliJ Platform: the virtual file system over java.nio, and its change events, which a
// watcher of the project folder publishes to BulkFileListeners whoever changes the files, as the IDE does.
package com.intellij.openapi.vfs

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic
import java.io.File
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.WatchKey
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.io.path.isDirectory

class VirtualFile internal constructor(private val nioPath: Path) {
    val path: String get() = nioPath.toString()
    val name: String get() = nioPath.fileName.toString()
    /**
     * Throws for a root in this stub, where the IntelliJ Platform's getParent gives null.
     */
    val parent: VirtualFile get() = VirtualFile(nioPath.parent ?: error("$path has no parent"))
    val isDirectory: Boolean get() = Files.isDirectory(nioPath)

    fun toNioPath() = nioPath

    fun createChildData(requestor: Any?, name: String) = VirtualFile(Files.createFile(nioPath.resolve(name)))

    fun setBinaryContent(content: ByteArray) {
        Files.write(nioPath, content)
    }

    /** Nothing is cached here: every read goes to the disk. */
    fun refresh(asynchronous: Boolean, recursive: Boolean) {}

    override fun equals(other: Any?) = other is VirtualFile && other.nioPath == nioPath
    override fun hashCode() = nioPath.hashCode()
    override fun toString() = path
}

class LocalFileSystem private constructor() {
    fun findFileByPath(path: String) = find(Paths.get(path))
    fun refreshAndFindFileByPath(path: String) = find(Paths.get(path))
    fun refreshAndFindFileByIoFile(file: File) = find(file.toPath())
    fun refreshAndFindFileByNioFile(path: Path) = find(path)

    internal fun find(path: Path): VirtualFile? = path.toAbsolutePath().normalize().takeIf(Files::exists)?.let(::VirtualFile)

    companion object {
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance() = instance
    }
}

class VirtualFileManager private constructor() {
    fun findFileByUrl(url: String) = LocalFileSystem.getInstance().find(Paths.get(url.removePrefix("file://")))
    fun refreshAndFindFileByNioPath(path: Path) = LocalFileSystem.getInstance().find(path)

    companion object {
        private val instance = VirtualFileManager()

        @JvmField
        val VFS_CHANGES = Topic.create("VFS changes", BulkFileListener::class.java)

        @JvmStatic
        fun getInstance() = instance
    }
}

/** Watches every folder under the project and publishes what changed, on the Swing thread. */
internal class VfsWatcher(private val project: Project) : Thread("VFS watcher") {
    private val watchService = FileSystems.getDefault().newWatchService()
    private val folders = HashMap<WatchKey, Path>()

    init {
        isDaemon = true
    }

    private fun register(dir: Path, events: MutableList<VFileEvent>, created: Boolean) {
        try {
            Files.walk(dir).use { paths ->
                paths.forEach {
                    if (it.isDirectory()) {
                        folders[it.register(watchService, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY)] = it
                    }
                    // files made in a new folder before it was watched
                    if (created && it != dir) events.add(VFileEvent(it.toString()))
                }
            }
        } catch (e: IOException) {
            Logger.getInstance(VfsWatcher::class.java).warn("Could not watch $dir: ${e.message}")
        }
    }

    override fun run() {
        register(Paths.get(project.basePath!!), mutableListOf(), false)
        while (true) {
            var key: WatchKey? = watchService.take()
            val events = mutableListOf<VFileEvent>()
            while (key != null) {
                val dir = folders[key]
                for (event in key.pollEvents()) {
                    val file = dir?.resolve(event.context() as? Path ?: continue) ?: continue
                    events.add(VFileEvent(file.toString()))
                    if (event.kind() == ENTRY_CREATE && Files.isDirectory(file)) register(file, events, true)
                }
                if (!key.reset()) folders.remove(key)
                key = watchService.poll(50, TimeUnit.MILLISECONDS)
            }
            val distinct = events.distinctBy { it.path }.toMutableList()
            // Only after is published, never before, and each change is a bare VFileEvent without
            // a create, delete or content-change type, unlike the typed events of the IntelliJ
            // Platform.
            SwingUtilities.invokeLater { project.messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(distinct) }
        }
    }
}
