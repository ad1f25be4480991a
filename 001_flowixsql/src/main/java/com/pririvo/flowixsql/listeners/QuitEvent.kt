/*
 * Listener for the server-quit topic, which gets one String through send.
 */
package com.pririvo.flowixsql.listeners

fun interface QuitEvent: MessageEvent<String>
