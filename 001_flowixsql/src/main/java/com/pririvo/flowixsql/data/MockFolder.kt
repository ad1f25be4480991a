/*
 * Named folder with a changeable enabled flag; toString shows only the name.
 */
package com.pririvo.flowixsql.data

data class MockFolder(val name: String, var enabled: Boolean) {
    override fun toString() = name
}
