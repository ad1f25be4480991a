// Stand-in for the IntelliJ Platform: the Kotlin UI DSL, built of Swing panels. Bindings are read when a cell
// is bound; the DialogPanel compares them with the components and writes them back.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.ComponentPredicate
import java.awt.Component
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import java.awt.event.ItemEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.ComboBoxModel
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

/**
 * Builds the DSL as nested BoxLayout panels whose rows flow left; each bound cell adds a Binding
 * to the shared DialogPanel and shows the getter's value at once.
 */
interface Align {
    companion object {
        val FILL: Align = object : Align {}
    }
}

interface Panel {
    fun row(label: String? = null, init: Row.() -> Unit): Row

    fun group(title: String? = null, init: Panel.() -> Unit)

    fun panel(init: Panel.() -> Unit): Panel
}

interface Row {
    fun textField(): Cell<JBTextField>

    fun <T> comboBox(items: Collection<T>): Cell<ComboBox<T>>

    fun <T> comboBox(model: ComboBoxModel<T>): Cell<ComboBox<T>>

    fun label(text: String): Cell<JLabel>

    fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton>

    fun <T : JComponent> cell(component: T): Cell<T>

    fun panel(init: Panel.() -> Unit): Panel

    fun visible(isVisible: Boolean): Row

    fun visibleIf(predicate: ComponentPredicate): Row
}

interface Cell<out T : JComponent> {
    val component: T

    fun applyToComponent(task: T.() -> Unit): Cell<T>

    fun enabledIf(property: ObservableProperty<Boolean>): Cell<T>

    fun visibleIf(property: ObservableProperty<Boolean>): Cell<T>

    fun visible(isVisible: Boolean): Cell<T>

    fun align(align: Align): Cell<T>

    fun resizableColumn(): Cell<T>

    /** Calls the listener whenever the user changes the component's value. */
    fun onChanged(listener: (T) -> Unit): Cell<T>
}

fun panel(init: Panel.() -> Unit): DialogPanel {
    val dialogPanel = DialogPanel()
    PanelImpl(dialogPanel, dialogPanel).init()
    return dialogPanel
}

private class PanelImpl(private val dialogPanel: DialogPanel, private val container: JPanel) : Panel {
    init {
        container.layout = BoxLayout(container, BoxLayout.Y_AXIS)
    }

    private fun <C : JComponent> add(component: C): C {
        component.alignmentX = Component.LEFT_ALIGNMENT
        container.add(component)
        return component
    }

    /**
     * Each row is its own flowing panel, so labels and cells don't line up in columns across rows
     * as in IntelliJ's grid.
     */
    override fun row(label: String?, init: Row.() -> Unit): Row =
        RowImpl(dialogPanel, add(FixedHeightPanel().apply { layout = FlowLayout(FlowLayout.LEFT, 5, 2) }), label).apply(init)

    override fun group(title: String?, init: Panel.() -> Unit) {
        val group = add(FixedHeightPanel())
        // A titled border takes the place of IntelliJ's titled separator above the group.
        group.border = BorderFactory.createTitledBorder(title)
        PanelImpl(dialogPanel, group).init()
    }

    override fun panel(init: Panel.() -> Unit): Panel = PanelImpl(dialogPanel, add(FixedHeightPanel())).apply(init)
}

/** Takes the width it is given but only the height it needs, so that rows stack without gaps. */
private class FixedHeightPanel : JPanel() {
    override fun getMaximumSize() = java.awt.Dimension(Int.MAX_VALUE, preferredSize.height)
}

private class RowImpl(private val dialogPanel: DialogPanel, private val container: JPanel, label: String?) : Row {
    init {
        label?.let { container.add(JLabel(it)) }
    }

    override fun <T : JComponent> cell(component: T): Cell<T> {
        container.add(component)
        return CellImpl(component, dialogPanel)
    }

    override fun textField() = cell(JBTextField())

    override fun <T> comboBox(items: Collection<T>) = comboBox(DefaultComboBoxModel(java.util.Vector(items)))

    override fun <T> comboBox(model: ComboBoxModel<T>) = cell(ComboBox(model))

    override fun label(text: String) = cell(JLabel(text))

    override fun button(text: String, actionListener: (event: ActionEvent) -> Unit) =
        cell(JButton(text).apply { addActionListener(actionListener) })

    override fun panel(init: Panel.() -> Unit): Panel = PanelImpl(dialogPanel, cell(FixedHeightPanel()).component).apply(init)

    override fun visible(isVisible: Boolean): Row = apply { container.isVisible = isVisible }

    override fun visibleIf(predicate: ComponentPredicate): Row {
        container.isVisible = predicate()
        predicate.addListener { container.isVisible = it; container.parent?.revalidate() }
        return this
    }
}

internal class CellImpl<T : JComponent>(override val component: T, val dialogPanel: DialogPanel) : Cell<T> {
    override fun applyToComponent(task: T.() -> Unit) = apply { component.task() }

    override fun enabledIf(property: ObservableProperty<Boolean>) = apply {
        component.isEnabled = property.get()
        property.afterChange { component.isEnabled = it }
    }

    override fun visibleIf(property: ObservableProperty<Boolean>) = apply {
        component.isVisible = property.get()
        property.afterChange { component.isVisible = it }
    }

    override fun visible(isVisible: Boolean) = apply { component.isVisible = isVisible }

    /**
     * Ignored in this stub, whereas IntelliJ's Align.FILL stretches the component across its cell.
     */
    override fun align(align: Align) = this

    /**
     * Ignored in this stub; IntelliJ lets this cell's column take the spare width.
     */
    override fun resizableColumn() = this

    override fun onChanged(listener: (T) -> Unit) = apply {
        when (val c: JComponent = component) {
            is JComboBox<*> -> c.addItemListener { if (it.stateChange == ItemEvent.SELECTED) listener(component) }
            is JTextComponent -> c.document.addDocumentListener(object : DocumentListener {
                override fun insertUpdate(e: DocumentEvent?) = listener(component)
                override fun removeUpdate(e: DocumentEvent?) = listener(component)
                override fun changedUpdate(e: DocumentEvent?) = listener(component)
            })
        }
    }

    fun bind(isModified: () -> Boolean, write: () -> Unit, show: () -> Unit) = apply {
        dialogPanel.bindings.add(DialogPanel.Binding(isModified, write))
        show()
    }
}

private fun <T : JComponent, V> Cell<T>.bind(getter: () -> V, value: () -> V, setValue: (V) -> Unit, show: (V) -> Unit): Cell<T> =
    (this as CellImpl<T>).bind({ value() != getter() }, { setValue(value()) }, { show(getter()) })

/** Text fields take the width; combo boxes size themselves to their items. */
fun <T : JComponent> Cell<T>.columns(columns: Int): Cell<T> = applyToComponent {
    if (this is JTextField) this.columns = columns
}

fun <T : JTextComponent> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> =
    bind(getter, { component.text }, setter, { component.text = it })

fun <T : JTextComponent> Cell<T>.bindText(prop: KMutableProperty0<String>): Cell<T> = bindText(prop::get, prop::set)

/** Text that is not a whole number leaves the value as it was. */
fun <T : JTextComponent> Cell<T>.bindIntText(prop: KMutableProperty0<Int>): Cell<T> =
    bind(prop::get, { component.text.trim().toIntOrNull() ?: prop.get() }, prop::set, { component.text = it.toString() })

@Suppress("UNCHECKED_CAST")
fun <T, C : ComboBox<T>> Cell<C>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<C> =
    bind(getter, { component.selectedItem as T? }, setter, { component.selectedItem = it })

fun Row.actionButton(action: AnAction): Cell<ActionButton> =
    cell(ActionButton(action, action.templatePresentation.clone(), "unknown", ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE))
