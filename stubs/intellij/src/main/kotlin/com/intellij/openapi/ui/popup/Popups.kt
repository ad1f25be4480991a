// Stand-in for the IntelliJ Platform: popups from action groups, as Swing popup menus.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.awt.RelativePoint
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

class ListPopup internal constructor(private val group: ActionGroup) {
    fun show(point: RelativePoint) {
        val menu = JPopupMenu()
        for (action in group.getChildren(null)) {
            // Items take the template presentation without a prior update, so none is hidden or
            // disabled, unlike IntelliJ Platform popups.
            val presentation = action.templatePresentation.clone()
            menu.add(JMenuItem(presentation.text, presentation.icon)).addActionListener {
                AnActionEvent.perform(action, presentation, point.component, "popup")
            }
        }
        menu.show(point.component, point.point.x, point.point.y)
    }
}

class JBPopupFactory private constructor() {
    enum class ActionSelectionAid { SPEEDSEARCH }

    fun createActionGroupPopup(
        title: String?,
        actionGroup: ActionGroup,
        dataContext: DataContext,
        selectionAidMethod: ActionSelectionAid?,
        showDisabledActions: Boolean
    ) = ListPopup(actionGroup)

    companion object {
        private val instance = JBPopupFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
