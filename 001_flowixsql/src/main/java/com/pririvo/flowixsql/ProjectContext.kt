/*
 * Holds one mutable global project; event submission does nothing while it is null.
 */
package com.pririvo.flowixsql

import com.intellij.openapi.project.Project

object ProjectContext {
    var project: Project? = null
}
