// Stand-in for the IntelliJ Platform: topics and the message bus. A publisher calls every subscriber at once.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Topics key lists of handlers; syncPublisher returns a proxy that calls each handler of the topic
 * in subscription order on the calling thread, and a handler's exception stops the rest.
 */
class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
    override fun toString() = displayName

    companion object {
        @JvmStatic
        fun <L : Any> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
    }
}

class MessageBus {
    private val subscribers = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

    fun connect() = MessageBusConnection(this)

    internal fun subscribe(topic: Topic<*>, handler: Any) {
        subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() }.add(handler)
    }

    @Suppress("UNCHECKED_CAST")
    fun <L : Any> syncPublisher(topic: Topic<L>): L =
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
            when (method.name) {
                "toString" -> if (args == null) return@newProxyInstance "publisher of $topic"
                "hashCode" -> if (args == null) return@newProxyInstance System.identityHashCode(proxy)
                "equals" -> if (args?.size == 1) return@newProxyInstance proxy === args[0]
            }
            subscribers[topic]?.forEach {
                try {
                    method.invoke(it, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        } as L
}

class MessageBusConnection internal constructor(private val bus: MessageBus) {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) = bus.subscribe(topic, handler)
}
