/*
 * Typed IntelliJ user-data keys, each with its own string id, for a mock file, a path string and
 * the toolbar state.
 */
package com.pririvo.flowixsql.configuration

import com.pririvo.flowixsql.actions.ToolbarState
import com.intellij.openapi.util.Key
import java.io.File

object Keys {
    val MOCK_PATH = Key.create<File>("com.pririvo.flowixsql.mockpath")
    val FLOWIX_PATH = Key.create<String>("com.pririvo.flowixsql.flowixpath")
    val TOOLBAR_STATE = Key.create<ToolbarState>("com.pririvo.flowixsql.toolbarstate")
}
