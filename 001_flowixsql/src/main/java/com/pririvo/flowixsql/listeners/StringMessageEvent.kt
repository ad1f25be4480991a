/*
 * Single-method String listener that three topics declared in Topics share.
 */
package com.pririvo.flowixsql.listeners

fun interface StringMessageEvent: MessageEvent<String>
