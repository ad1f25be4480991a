/*
 * Listener shape for the app-connected topic, with a single no-argument run().
 */
package com.pririvo.flowixsql.listeners

fun interface AppConnected: RunEvent
