/*
 * Starts FlowixService, opens the management connection, asks listeners to reload trace and mock
 * files, and then switches the toolbar to its running state.
 */
package com.pririvo.flowixsql.actions

import com.pririvo.flowixsql.listeners.Topics
import com.pririvo.flowixsql.services.FlowixService
import com.pririvo.flowixsql.services.ManagerService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.pririvo.flowixsql.notifyError
import com.pririvo.flowixsql.refreshToolbar
import com.pririvo.flowixsql.submitEvent

class RunAction : AnAction() {

    override fun actionPerformed(e: AnActionEvent) {
        val flowixService = e.project?.service<FlowixService>()
        val managerService = e.project?.service<ManagerService>()
        flowixService!!.start()
        // A missing ManagerService counts as failure. On failure the toolbar state is not saved,
        // so Run stays enabled.
        val success = managerService?.connect() ?: false

        if (!success) {
            e.project?.notifyError("Could not create management connection")
            return
        }

        e.project?.submitEvent(Topics.TRACE_FILES_RELOAD_EVENT)
        e.project?.submitEvent(Topics.MOCK_FILES_RELOAD_EVENT)

        // Both fields are given, so this works even when no state has been stored yet. The result
        // enables Stop and LogStartAction.
        e.saveToolbarState(canRun = false, canTrace = true)
        refreshToolbar(e.project)
    }

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.getToolbarState()?.canRun ?: false
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }
}
