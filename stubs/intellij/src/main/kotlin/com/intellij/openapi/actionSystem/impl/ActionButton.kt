// Stand-in for the IntelliJ Platform: a button that runs an action.
package com.intellij.openapi.actionSystem.impl

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import java.awt.Component
import java.awt.Dimension
import javax.swing.JButton

class ActionButton(
    val action: AnAction,
    private val presentation: Presentation,
    private val place: String,
    minimumSize: Dimension
) : JButton(presentation.text, presentation.icon) {

    init {
        this.minimumSize = minimumSize
        toolTipText = presentation.text ?: presentation.icon?.toString()
        addActionListener { AnActionEvent.perform(action, presentation, this, place) }
    }

    fun update(context: Component) {
        action.update(AnActionEvent(DataManager.getInstance().getDataContext(context), presentation, place))
        isEnabled = presentation.isEnabled
        isVisible = presentation.isVisible
    }
}
