/*
 * Stops the server through ManagerService, then stops FlowixService, and marks the toolbar as able
 * to run again.
 */
package com.pririvo.flowixsql.actions

import com.pririvo.flowixsql.services.FlowixService
import com.pririvo.flowixsql.services.ManagerService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.pririvo.flowixsql.refreshToolbar

class StopAction : AnAction() {

    override fun actionPerformed(e: AnActionEvent) {
        val flowixService = e.project!!.service<FlowixService>()
        val managerService = e.project!!.service<ManagerService>()
        managerService.stopServer()
        flowixService.stop()
        // canTrace keeps its stored value. The log actions stay disabled anyway, because both
        // require canRun to be false.
        e.saveToolbarState(canRun = true)
        refreshToolbar(e.project)
    }

    override fun update(e: AnActionEvent) {
        // Enabled whenever a run is active; if no state is stored, it is disabled.
        e.presentation.isEnabled = e.getToolbarState()?.let { !it.canRun } ?: false
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }
}
