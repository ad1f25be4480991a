// Stand-in for the IntelliJ Platform.
package com.intellij.util.ui

import java.awt.Component
import java.awt.Container

object UIUtil {
    @JvmStatic
    fun uiTraverser(root: Component?) = UiTraverser(root)

    class UiTraverser internal constructor(private val root: Component?) {
        private fun all(c: Component): Sequence<Component> =
            sequenceOf(c) + ((c as? Container)?.components?.asSequence()?.flatMap(::all) ?: emptySequence())

        /** The component and all below it that are of the class. */
        fun <T> filter(type: Class<T>): List<T> = root?.let { all(it).filter(type::isInstance).map(type::cast).toList() } ?: emptyList()
    }
}
