/*
 * Turns off logging through ManagerService and sets canTrace back to true, which enables
 * LogStartAction again and disables this action.
 */
package com.pririvo.flowixsql.actions

import com.pririvo.flowixsql.services.ManagerService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.pririvo.flowixsql.refreshToolbar

class LogStopAction : AnAction() {

    override fun actionPerformed(e: AnActionEvent) {
        e.project!!.service<ManagerService>().disableLog()
        // canRun is passed as null, so it is copied from the stored state and stays false while
        // the server runs.
        e.saveToolbarState(canTrace = true)
        refreshToolbar(e.project)
    }

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.getToolbarState()?.let { !it.canTrace && !it.canRun } ?: false
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }
}
