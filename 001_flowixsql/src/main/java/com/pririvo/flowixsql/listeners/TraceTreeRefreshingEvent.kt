/*
 * Callback type for the trace-tree refreshing topic, taking no arguments.
 */
package com.pririvo.flowixsql.listeners

fun interface TraceTreeRefreshingEvent: RunEvent
