// Stand-in for the IntelliJ Platform: the content of a tool window.
package com.intellij.ui.content

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Content only wraps a component; createContent ignores name and lockability.
 */
class Content internal constructor(val component: JComponent)

class ContentManager internal constructor(private val container: JPanel) {
    fun addContent(content: Content) {
        container.add(content.component, BorderLayout.CENTER)
        container.revalidate()
    }
}

class ContentFactory private constructor() {
    fun createContent(component: JComponent, displayName: String?, isLockable: Boolean) = Content(component)

    companion object {
        private val instance = ContentFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
