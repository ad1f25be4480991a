// Stand-in for the IntelliJ Platform: a project has one module whose content root is the project folder.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project

class Module internal constructor(val project: Project)

class ModuleManager(project: Project) {
    val modules = arrayOf(Module(project))

    companion object {
        @JvmStatic
        fun getInstance(project: Project) = project.getService(ModuleManager::class.java)
    }
}
