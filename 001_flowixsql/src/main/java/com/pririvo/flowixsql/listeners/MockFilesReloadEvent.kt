/*
 * Callback type for the mock-files reload topic, invoked through run().
 */
package com.pririvo.flowixsql.listeners

fun interface MockFilesReloadEvent: RunEvent
