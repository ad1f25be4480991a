/*
 * Callback type for the mock-tree clearing topic, taking no arguments.
 */
package com.pririvo.flowixsql.listeners

fun interface MockTreeClearingEvent: RunEvent
