/*
 * Mutable tree node pairing any object with its child elements.
 */
package com.pririvo.flowixsql.ui

data class TreeElement(
    var obj: Any,
    val children: MutableList<TreeElement> = mutableListOf()
)
