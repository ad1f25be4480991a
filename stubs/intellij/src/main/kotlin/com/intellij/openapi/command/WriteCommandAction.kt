// Stand-in for the IntelliJ Platform: write commands run at once; there is no undo here.
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

abstract class WriteCommandAction {
    companion object {
        @JvmStatic
        fun runWriteCommandAction(project: Project?, runnable: Runnable) = ApplicationManager.getApplication().runWriteAction(runnable)
    }
}
