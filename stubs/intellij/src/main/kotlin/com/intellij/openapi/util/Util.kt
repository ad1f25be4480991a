// Stand-in for the IntelliJ Platform (no registry serves it): user-data keys and icons.
package com.intellij.openapi.util

import java.awt.Component
import java.awt.Graphics
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon

class Key<T> private constructor(private val name: String) {
    override fun toString() = name

    companion object {
        @JvmStatic
        fun <T> create(name: String): Key<T> = Key(name)
    }
}

open class UserDataHolderBase {
    private val userData = ConcurrentHashMap<Key<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

    fun <T> putUserData(key: Key<T>, value: T?) {
        if (value == null) userData.remove(key) else userData[key] = value
    }
}

/** A blank 16x16 icon that knows the path it stands for: SVG is not drawn here. */
class PlaceholderIcon(val path: String) : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
    override fun toString() = path
}

object IconLoader {
    @JvmStatic
    fun getIcon(path: String, aClass: Class<*>): Icon = PlaceholderIcon(path)
}
