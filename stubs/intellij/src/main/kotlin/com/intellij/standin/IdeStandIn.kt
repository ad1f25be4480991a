// Stand-in for IntelliJ IDEA itself: a short start that plays the IDE's part. It reads the plugin's
// META-INF/plugin.xml (tool windows, notification groups, actions, application listeners), opens a project
// folder and shows its tool windows in a window, with the notifications below them.
package com.intellij.standin

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import org.w3c.dom.Element
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.DefaultListModel
import javax.swing.JFrame
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Plays IntelliJ IDEA for the plugin: loadPlugin reads every META-INF/plugin.xml on the classpath
 * once, registering tool-window ids with their factory class names, notification groups, action
 * groups and activation listeners; showToolWindows then builds each available tool window as a tab
 * above a list of the project's notifications.
 */
object IdeStandIn {
    private val toolWindows = mutableListOf<Pair<String, String>>()
    private val activationListeners = mutableListOf<ApplicationActivationListener>()
    private var loaded = false

    private fun Element.elements(tag: String): List<Element> =
        getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

    private fun instance(className: String): Any = Class.forName(className).getDeclaredConstructor().newInstance()

    @Synchronized
    fun loadPlugin() {
        if (loaded) return
        loaded = true
        for (url in IdeStandIn::class.java.classLoader.getResources("META-INF/plugin.xml")) {
            val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
            root.elements("toolWindowFactory").forEach { toolWindows.add(it.getAttribute("id") to it.getAttribute("factoryClass")) }
            root.elements("notificationGroup").forEach { NotificationGroupManager.getInstance().register(it.getAttribute("id")) }
            for (groupElement in root.elements("group")) {
                val group = DefaultActionGroup()
                for (actionElement in groupElement.elements("action")) {
                    val action = instance(actionElement.getAttribute("class")) as AnAction
                    action.templatePresentation.text = actionElement.getAttribute("text")
                    ActionManager.getInstance().registerAction(actionElement.getAttribute("id"), action)
                    group.add(action)
                }
                ActionManager.getInstance().registerAction(groupElement.getAttribute("id"), group)
            }
            root.elements("listener")
                .filter { it.getAttribute("topic") == ApplicationActivationListener::class.java.name }
                .forEach { activationListeners.add(instance(it.getAttribute("class")) as ApplicationActivationListener) }
        }
    }

    fun openProject(folder: Path): Project {
        loadPlugin()
        return Project(folder)
    }

    /** Creates each available tool window of the plugin for the project and shows them in a window. */
    fun showToolWindows(project: Project): JFrame {
        val notifications = DefaultListModel<String>()
        project.messageBus.connect().subscribe(Notifications.TOPIC, Notifications {
            SwingUtilities.invokeLater { notifications.addElement("[${it.type}] ${it.title}: ${it.content}") }
        })
        val tabs = JTabbedPane()
        for ((id, factoryClass) in toolWindows) {
            val factory = instance(factoryClass) as ToolWindowFactory
            if (!factory.shouldBeAvailable(project)) continue
            val toolWindow = ToolWindowManager.getInstance(project).registerToolWindow(id)
            factory.createToolWindowContent(project, toolWindow)
            tabs.addTab(id, toolWindow.component)
        }
        val frame = JFrame("${project.name} - IntelliJ IDEA stand-in")
        frame.contentPane.add(JSplitPane(JSplitPane.VERTICAL_SPLIT, tabs, JScrollPane(JList(notifications))).apply {
            resizeWeight = 0.8
        }, BorderLayout.CENTER)
        frame.addWindowListener(object : WindowAdapter() {
            // Unlike IntelliJ IDEA, which calls these listeners when the application as a whole
            // gains focus, this calls them each time this window is activated, with an empty
            // IdeFrame.
            override fun windowActivated(e: WindowEvent?) = activationListeners.forEach { it.applicationActivated(object : IdeFrame {}) }
        })
        frame.size = Dimension(520, 720)
        frame.isVisible = true
        return frame
    }
}

fun main(args: Array<String>) {
    val folder = Paths.get(args.firstOrNull() ?: ".")
    SwingUtilities.invokeLater {
        IdeStandIn.showToolWindows(IdeStandIn.openProject(folder)).defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
    }
}
