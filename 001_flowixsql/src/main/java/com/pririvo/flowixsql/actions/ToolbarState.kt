/*
 * Two flags, stored on the project, that decide which toolbar actions are enabled.
 */
package com.pririvo.flowixsql.actions

data class ToolbarState(
    val canRun: Boolean,
    val canTrace: Boolean
)
