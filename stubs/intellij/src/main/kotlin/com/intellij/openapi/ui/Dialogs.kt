// Stand-in for the IntelliJ Platform: modal dialogs with OK and Cancel, panels with bindings, combo boxes.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.ComboBoxModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.WindowConstants

abstract class DialogWrapper(private val dialogProject: Project?) {
    /**
     * The owner is the active window and the project is ignored, while the IntelliJ Platform takes
     * the owner from the project's frame.
     */
    private val dialog = JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow, Dialog.ModalityType.APPLICATION_MODAL)

    var title: String?
        get() = dialog.title
        set(value) {
            dialog.title = value
        }

    protected fun init() {
        val root = JPanel(BorderLayout())
        root.putClientProperty(Project::class.java, dialogProject)
        createCenterPanel()?.let { root.add(it, BorderLayout.CENTER) }
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
        buttons.add(JButton("OK").apply { addActionListener { doOKAction() } })
        buttons.add(JButton("Cancel").apply { addActionListener { doCancelAction() } })
        root.add(buttons, BorderLayout.SOUTH)
        dialog.contentPane = root
        dialog.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent?) = doCancelAction()
        })
        dialog.pack()
    }

    protected abstract fun createCenterPanel(): JComponent?

    /** Shows the dialog and returns when it is closed. */
    fun show() {
        dialog.setLocationRelativeTo(dialog.owner)
        dialog.isVisible = true
    }

    /**
     * Closes without recording an exit code in this stub, unlike the IntelliJ Platform, where it
     * closes with OK_EXIT_CODE.
     */
    protected open fun doOKAction() = dialog.dispose()

    open fun doCancelAction() = dialog.dispose()
}

/** Reads its bindings when built; [isModified] compares them with the components, [apply] writes them back. */
class DialogPanel : JPanel() {
    internal val bindings = mutableListOf<Binding>()

    fun isModified() = bindings.any { it.isModified() }

    fun apply() = bindings.forEach { it.apply() }

    class Binding(val isModified: () -> Boolean, val apply: () -> Unit)
}

open class ComboBox<T>(model: ComboBoxModel<T>) : JComboBox<T>(model)
