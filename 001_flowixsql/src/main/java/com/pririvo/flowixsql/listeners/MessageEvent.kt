/*
 * Generic callback that delivers one message of type T to its listener.
 */
package com.pririvo.flowixsql.listeners

interface MessageEvent<T> {
    fun send(message: T)
}
