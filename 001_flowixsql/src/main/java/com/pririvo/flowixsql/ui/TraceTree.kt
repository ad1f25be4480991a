/*
 * Tree variant where every Mock gets the trace icon whatever its state, folders always get the
 * plain folder icon, and anything else gets the generic tree icon.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.data.Mock
import com.pririvo.flowixsql.data.MockFolder
import com.intellij.icons.AllIcons
import com.intellij.openapi.util.IconLoader
import javax.swing.tree.DefaultMutableTreeNode

class TraceTree(root: DefaultMutableTreeNode) : PanelTree(root) {

    override fun renderIcon(userObject: Any?) = when (userObject) {
        is Mock -> IconLoader.getIcon("/icons/trace.svg", this::class.java)
        is MockFolder -> AllIcons.Nodes.Folder
        else -> AllIcons.General.Tree
    }
}
