// Stand-in for the IntelliJ Platform: actions, their events and groups, the action manager and toolbars.
package com.intellij.openapi.actionSystem

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Only BGT exists in this stub; the IntelliJ Platform's enum also has EDT.
 */
enum class ActionUpdateThread { BGT }

class Presentation(var text: String? = null, var icon: Icon? = null) {
    var isEnabled = true
    var isVisible = true

    fun clone() = Presentation(text, icon).also {
        it.isEnabled = isEnabled
        it.isVisible = isVisible
    }
}

/** Finds the project of the component or of the first of its parents that carries one. */
class DataContext(private val component: Component?) {
    val project: Project?
        get() = generateSequence(component) { it.parent }
            .filterIsInstance<JComponent>()
            .firstNotNullOfOrNull { it.getClientProperty(Project::class.java) as? Project }
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation, val place: String) {
    val project: Project? get() = dataContext.project

    companion object {
        /** Runs the action as the IDE does: update first, perform only when enabled. */
        fun perform(action: AnAction, presentation: Presentation, component: Component?, place: String) {
            val event = AnActionEvent(DataManager.getInstance().getDataContext(component), presentation, place)
            action.update(event)
            if (presentation.isEnabled) action.actionPerformed(event)
        }
    }
}

abstract class AnAction(text: String?, icon: Icon?) {
    constructor() : this(null, null)
    constructor(text: String?) : this(text, null)
    constructor(icon: Icon?) : this(null, icon)

    val templatePresentation = Presentation(text, icon)

    abstract fun actionPerformed(e: AnActionEvent)

    open fun update(e: AnActionEvent) {}

    open fun getActionUpdateThread() = ActionUpdateThread.BGT
}

abstract class ActionGroup(text: String? = null) : AnAction(text) {
    abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

    override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(vararg actions: AnAction) : ActionGroup() {
    private val actions = actions.toMutableList()

    fun add(action: AnAction) {
        actions.add(action)
    }

    override fun getChildren(e: AnActionEvent?) = actions.toTypedArray()
}

interface ActionToolbar {
    val component: JComponent

    fun setTargetComponent(component: JComponent?)

    /** Asks each action's update for its state and shows it on its button. */
    fun updateActionsImmediately()

    companion object {
        @JvmField
        val DEFAULT_MINIMUM_BUTTON_SIZE = Dimension(22, 22)
    }
}

internal class ActionToolbarImpl(private val place: String, group: ActionGroup) : JPanel(FlowLayout(FlowLayout.LEFT, 2, 2)),
    ActionToolbar {
    private var target: JComponent? = null
    /**
     * Children are read once, with a null event, when the toolbar is built; the IntelliJ Platform
     * asks the group again on each update, so actions added to the group later never get a button
     * here.
     */
    private val buttons = group.getChildren(null).map {
        ActionButton(it, it.templatePresentation.clone(), place, ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE).also(::add)
    }

    override val component: JComponent get() = this

    override fun setTargetComponent(component: JComponent?) {
        target = component
    }

    override fun updateActionsImmediately() = buttons.forEach { it.update(target ?: this) }

    override fun addNotify() {
        super.addNotify()
        updateActionsImmediately()
    }
}

class ActionManager private constructor() {
    private val actions = ConcurrentHashMap<String, AnAction>()

    fun getAction(id: String): AnAction? = actions[id]

    fun registerAction(id: String, action: AnAction) {
        actions[id] = action
    }

    /**
     * horizontal is ignored here, and the toolbar is always a left-aligned flow panel, unlike the
     * IntelliJ Platform, where false gives a vertical toolbar.
     */
    fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar =
        ActionToolbarImpl(place, group)

    companion object {
        private val instance = ActionManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
