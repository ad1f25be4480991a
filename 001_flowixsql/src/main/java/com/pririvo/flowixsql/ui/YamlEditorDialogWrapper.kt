/*
 * A modal dialog that edits a working copy of a Mock and writes it back to the original only when
 * the user presses OK. The constructor copies inputMock into mock, and createCenterPanel builds a
 * form bound to that copy. The form also holds a scrollable sub-panel with one entry per item in
 * mock.fields, which rebuildDynamicPanel creates and can replace later. On OK both panels push
 * their edits into mock, and if anything changed, inputMock.applyFrom(mock) runs before
 * okCallback. Cancel only calls cancelCallback.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.apiVersionSatisfy
import com.pririvo.flowixsql.configuration.Keys
import com.pririvo.flowixsql.data.Mock
import com.pririvo.flowixsql.data.MockType
import com.pririvo.flowixsql.notifyError
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.actionButton
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLKeyValue
import java.awt.Dimension
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.JComponent
import javax.swing.JScrollPane
import withExtensionFilter

class YamlEditorDialogWrapper(
    internal val project: Project,
    private val inputMock: Mock,
    mockType: MockType,
    private val okCallback: () -> Unit,
    private val cancelCallback: () -> Unit,
    internal val editable: ObservableProperty<Boolean> = AtomicProperty<Boolean>(true),
) : DialogWrapper(project) {
    /**
     * Form bindings write into this copy rather than into inputMock, so inputMock changes only in
     * doOKAction.
     */
    internal val mock: Mock = inputMock.copy()
    private lateinit var panel: DialogPanel

    /**
     * Catches changes the panels do not track, such as mockPath being set by the file chooser.
     */
    private val modified get() = mock != inputMock
    internal lateinit var subPanel: DialogPanel
    /**
     * The fixed preferred size keeps the dialog from growing with the number of field rows; the
     * viewport content is swapped on each rebuild.
     */
    internal var dynamicPanel: JScrollPane = JScrollPane().apply {
        preferredSize = Dimension(500, 300)
    }

    init {
        // DialogWrapper.init() calls createCenterPanel, so panel and subPanel are assigned here,
        // before any other method can read them.
        init()
        title = mockType.title
    }

    override fun createCenterPanel(): JComponent {
        panel = panel {
            row("File name:") {
                // The later applyToComponent overrides the earlier false, so editability follows
                // editable's value at build time only, while the buttons below follow it through
                // enabledIf.
                val fileNameField = textField()
                    .columns(25)
                    .bindText(mock::mockFileName)
                    .apply { component.isEditable = false }
                    .applyToComponent { isEditable = editable.get() }

                val fileIcon = IconLoader.getIcon("/expui/general/open.svg", this@row.javaClass)
                actButton(object : AnAction(fileIcon) {
                    override fun actionPerformed(e: AnActionEvent) {
                        // Selects exactly one regular file: no folders, no jars, no multiple
                        // selection.
                        val descriptor = FileChooserDescriptor(true, false, false, false, false, false)
                        descriptor.title = "Choose Mock File"
                        // The YAML extension filter is added only on platform 2024.3 or newer;
                        // older versions show all files.
                        if (apiVersionSatisfy("2024.3")) {
                            descriptor.withExtensionFilter("YAML", "yml", "yaml")
                        }
                        val currentPath = mock.fullMockPath
                        // The current file is preselected only if it exists on disk; otherwise the
                        // chooser opens with no selection.
                        val virtualFile = if (Files.exists(currentPath)) {
                            LocalFileSystem.getInstance().refreshAndFindFileByIoFile(currentPath.toFile())
                        } else {
                            null
                        }

                        FileChooser.chooseFile(descriptor, project, null, virtualFile) { chosenFile ->
                            val path = chosenFile.parent.path
                            // Only the parent folder is checked. Setting the field's text reaches
                            // mock.mockFileName only when panel.apply runs in doOKAction, while
                            // mockPath is written immediately.
                            if (Paths.get(path).isCorrect()) {
                                fileNameField.component.text = chosenFile.name
                                mock.mockPath = path
                            }
                        }
                    }
                }).enabledIf(editable)

                val editIcon = IconLoader.getIcon("/expui/general/edit.svg", this@row.javaClass)
                actButton(object : AnAction(editIcon) {
                    override fun actionPerformed(event: AnActionEvent) {
                        // The refresh lets a file created outside the IDE be found; if it is still
                        // missing, the user is notified and nothing opens.
                        val virtualFile = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(mock.fullMockPath)
                            ?: return project.notifyError("Virtual file not found: ${mock.fullMockPath}")
                        FileEditorManager.getInstance(project).openFile(virtualFile)
                        val psiFile = PsiManager.getInstance(project).findFile(virtualFile) ?: error("PSI file not found: ${mock.fullMockPath}")
                        // first() throws if the file contains no YAML document.
                        val rootElement = psiFile.children
                            .mapNotNull { it as? YAMLDocument }
                            .first()

                        // Matches the first key named id whose text equals the mock id; for
                        // example, mock id 7 matches "id: 7". If there is no match, the file stays
                        // open and the caret does not move.
                        val key = PsiTreeUtil.findChildrenOfType(rootElement, YAMLKeyValue::class.java).firstOrNull { yamlKey ->
                            yamlKey.keyText == "id" && yamlKey.valueText == mock.id.toString()
                        } ?: return

                        val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return
                        val offset = key.textOffset
                        editor.caretModel.moveToOffset(offset)
                        editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
                    }
                })
            }
            row("Condition:", YamlEditorDialogWrapperCreateCenterPanelClosure1x2(this@YamlEditorDialogWrapper))
            row("Transaction state:", YamlEditorDialogWrapperCreateCenterPanelClosure1x3(this@YamlEditorDialogWrapper))
            row("Query type:", YamlEditorDialogWrapperCreateCenterPanelClosure1x4(this@YamlEditorDialogWrapper))
            row("CSV path:", YamlEditorDialogWrapperCreateCenterPanelClosure1x5(this@YamlEditorDialogWrapper))
            group("Columns", init = YamlEditorDialogWrapperCreateCenterPanelClosure1x6(this@YamlEditorDialogWrapper))
        }
        rebuildDynamicPanel()
        return panel
    }

    /**
     * From 2024.1 on, the DSL actionButton is used. Older platforms wrap a deprecated ActionButton
     * built from a clone of the action's template presentation, with the default minimum toolbar
     * size.
     */
    internal fun Row.actButton(action: AnAction): Cell<ActionButton> {
        return if (apiVersionSatisfy("2024.1")) {
            actionButton(action)
        } else {
            @Suppress("DEPRECATION") cell(
                ActionButton(
                    action,
                    action.templatePresentation.clone(),
                    "unknown",
                    ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
                )
            )
        }
    }

    /**
     * Each call replaces subPanel with a new panel. Edits left in the previous subPanel are never
     * applied, because doOKAction applies only the current one.
     */
    internal fun rebuildDynamicPanel() {
        subPanel = panel {
            mock.fields.forEach { field ->
                panel(YamlEditorDialogWrapperRebuildDynamicPanelClosure1x1x1(this@YamlEditorDialogWrapper, field))
            }
        }
        dynamicPanel.setViewportView(subPanel)
        // Without revalidate and repaint, the swapped viewport would keep showing the old panel
        // until the next layout pass.
        dynamicPanel.viewport.revalidate()
        dynamicPanel.viewport.repaint()
    }


    override fun doOKAction() {
        // This is computed before apply, because isModified reports false once the edits have been
        // applied. The modified check also counts changes made outside the bindings.
        val mod = panel.isModified() || subPanel.isModified() || modified
        if (panel.isModified()) panel.apply()
        if (subPanel.isModified()) subPanel.apply()
        if (mod) {
            inputMock.applyFrom(mock)
            okCallback()
        }
        // The dialog closes with the OK exit code even when nothing changed and okCallback was
        // skipped.
        super.doOKAction()
    }

    override fun doCancelAction() {
        cancelCallback()
        super.doCancelAction()
    }

    internal fun Path.isCorrect(): Boolean {
        // If no MOCK_PATH is stored on the project, every path is rejected without a notification.
        // With MOCK_PATH /p/mocks, /p/mocks/a passes, while /p/mocks2 fails because
        // Path.startsWith compares whole name elements.
        val mockPath = project.getUserData(Keys.MOCK_PATH)?.toPath()
        return if (mockPath != null) {
            val correct = startsWith(mockPath)
            if (!correct) {
                project.notifyError("You should specify a subfolder inside $mockPath")
            }
            correct
        } else false
    }
}
