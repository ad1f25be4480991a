/*
 * Callback type for the mock-tree refreshing topic, taking no arguments.
 */
package com.pririvo.flowixsql.listeners

fun interface MockTreeRefreshingEvent: RunEvent
