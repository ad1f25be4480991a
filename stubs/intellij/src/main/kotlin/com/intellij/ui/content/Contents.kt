// Stand-in for the IntelliJ Platform: the content of a tool window.
package com.intellij.ui.content

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class Content internal constructor(val component: JComponent, val displayName: String?)

class ContentManager internal constructor(private val container: JPanel) {
    val contents = mutableListOf<Content>()

    fun addContent(content: Content) {
        contents.add(content)
        container.add(content.component, BorderLayout.CENTER)
        container.revalidate()
    }
}

class ContentFactory private constructor() {
    fun createContent(component: JComponent, displayName: String?, isLockable: Boolean) = Content(component, displayName)

    companion object {
        private val instance = ContentFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
