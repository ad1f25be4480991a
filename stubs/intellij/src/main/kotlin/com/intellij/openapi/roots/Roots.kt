// Stand-in for the IntelliJ Platform: a module's content root and the folders excluded from indexing.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.util.WeakHashMap

class ContentEntry internal constructor(val file: VirtualFile?, internal val excludeFolders: MutableList<VirtualFile>) {
    fun addExcludeFolder(file: VirtualFile) {
        if (file !in excludeFolders) excludeFolders.add(file)
    }
}

class ModifiableRootModel internal constructor(private val manager: ModuleRootManager) {
    private val excluded = manager.excludeRoots.toMutableList()
    val contentEntries = arrayOf(ContentEntry(manager.contentRoot, excluded))

    /**
     * No write action is needed in this stub, whereas the IntelliJ Platform requires commit to run
     * inside one.
     */
    fun commit() {
        manager.excludeRoots = excluded.toList()
    }

    fun dispose() {}
}

class ModuleRootManager private constructor(module: Module) {
    internal val contentRoot = module.project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
    var excludeRoots: List<VirtualFile> = emptyList()
        internal set

    val modifiableModel get() = ModifiableRootModel(this)

    companion object {
        private val managers = WeakHashMap<Module, ModuleRootManager>()

        @JvmStatic
        fun getInstance(module: Module) = synchronized(managers) { managers.getOrPut(module) { ModuleRootManager(module) } }
    }
}
