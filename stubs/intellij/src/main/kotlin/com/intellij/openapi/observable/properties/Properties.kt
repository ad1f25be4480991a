// Stand-in for the IntelliJ Platform: observable properties.
package com.intellij.openapi.observable.properties

import java.util.concurrent.CopyOnWriteArrayList

interface ObservableProperty<T> {
    fun get(): T

    fun afterChange(listener: (T) -> Unit)
}

class AtomicProperty<T>(initial: T) : ObservableProperty<T> {
    @Volatile
    private var value = initial
    private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

    override fun get() = value

    fun set(value: T) {
        this.value = value
        listeners.forEach { it(value) }
    }

    override fun afterChange(listener: (T) -> Unit) {
        listeners.add(listener)
    }
}
