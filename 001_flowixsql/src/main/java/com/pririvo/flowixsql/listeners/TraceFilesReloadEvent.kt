/*
 * Callback type for the trace-files reload topic, invoked through run().
 */
package com.pririvo.flowixsql.listeners

fun interface TraceFilesReloadEvent: RunEvent
