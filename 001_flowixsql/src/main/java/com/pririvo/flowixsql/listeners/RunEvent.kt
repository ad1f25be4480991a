/*
 * Base no-argument callback that several topic listener interfaces extend.
 */
package com.pririvo.flowixsql.listeners

interface RunEvent {
    fun run()
}
