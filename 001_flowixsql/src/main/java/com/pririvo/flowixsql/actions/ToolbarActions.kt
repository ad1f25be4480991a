package com.pririvo.flowixsql.actions

import com.pririvo.flowixsql.configuration.Keys
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Null without an event, project or stored state.
 */
fun AnActionEvent?.getToolbarState(): ToolbarState? {
    return this?.project?.getUserData(Keys.TOOLBAR_STATE)
}

// Values left null are taken over from the state stored on the project.
fun AnActionEvent?.saveToolbarState(canRun: Boolean? = null, canTrace: Boolean? = null) {
    // With no stored state, any omitted value throws on the !! below, so the first save must pass
    // both.
    val currentState = getToolbarState()

    this?.project?.run {
        putUserData(
            Keys.TOOLBAR_STATE,
            ToolbarState(
                canRun = canRun ?: currentState!!.canRun,
                canTrace = canTrace ?: currentState!!.canTrace
            )
        )
    }
}
