// Stand-in for the IntelliJ Platform: tool windows of a project and the IDE frame.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import javax.swing.JPanel

interface IdeFrame

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)

    fun shouldBeAvailable(project: Project): Boolean = true
}

class ToolWindow internal constructor(val id: String, project: Project) {
    /** Carries the project, so that actions inside it find it. */
    val component = JPanel(BorderLayout()).apply { putClientProperty(Project::class.java, project) }
    val contentManager = ContentManager(component)
}

class ToolWindowManager(private val project: Project) {
    private val toolWindows = LinkedHashMap<String, ToolWindow>()

    fun getToolWindow(id: String?): ToolWindow? = toolWindows[id]

    fun registerToolWindow(id: String) = toolWindows.getOrPut(id) { ToolWindow(id, project) }

    companion object {
        @JvmStatic
        fun getInstance(project: Project) = project.getService(ToolWindowManager::class.java)
    }
}
