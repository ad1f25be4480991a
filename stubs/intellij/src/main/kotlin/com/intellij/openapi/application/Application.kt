// Stand-in for the IntelliJ Platform: the application, its version and activation listener.
package com.intellij.openapi.application

import com.intellij.openapi.wm.IdeFrame
import javax.swing.SwingUtilities

class Application internal constructor() {
    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    /** Write actions run at once: there is no read/write lock here. */
    fun runWriteAction(action: Runnable) = action.run()
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}

/** The stand-in plays IDEA 2023.3: the plugin refreshes its toolbar with updateActionsImmediately below 2024.1. */
class ApplicationInfo private constructor(val fullVersion: String) {
    companion object {
        private val instance = ApplicationInfo("2023.3")

        @JvmStatic
        fun getInstance() = instance
    }
}

interface ApplicationActivationListener {
    fun applicationActivated(ideFrame: IdeFrame) {}
}
