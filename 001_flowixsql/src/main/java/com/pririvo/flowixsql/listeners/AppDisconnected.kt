/*
 * Listener shape for the app-disconnected topic, with a single no-argument run().
 */
package com.pririvo.flowixsql.listeners

fun interface AppDisconnected: RunEvent
