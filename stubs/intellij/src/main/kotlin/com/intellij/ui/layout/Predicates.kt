// Stand-in for the IntelliJ Platform: predicates over components that tell when they change.
package com.intellij.ui.layout

import javax.swing.JComboBox

abstract class ComponentPredicate {
    abstract operator fun invoke(): Boolean

    abstract fun addListener(listener: (Boolean) -> Unit)
}

fun <T> JComboBox<T>.selectedValueMatches(predicate: (T?) -> Boolean) = object : ComponentPredicate() {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() = predicate(selectedItem as T?)

    override fun addListener(listener: (Boolean) -> Unit) = addActionListener { listener(invoke()) }
}
