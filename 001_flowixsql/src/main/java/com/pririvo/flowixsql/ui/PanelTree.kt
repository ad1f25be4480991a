/*
 * Base tree whose cell renderer leaves the icon choice to subclasses: each cell is drawn by the
 * default renderer, and its icon is then replaced with whatever renderIcon returns for the node's
 * user object.
 */
package com.pririvo.flowixsql.ui

import com.intellij.ui.treeStructure.Tree
import java.awt.Component
import javax.swing.Icon
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.TreeCellRenderer

abstract class PanelTree(root: DefaultMutableTreeNode) : Tree(root) {

    override fun getCellRenderer(): TreeCellRenderer = object : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(
            tree: JTree,
            value: Any,
            selected: Boolean,
            expanded: Boolean,
            leaf: Boolean,
            row: Int,
            hasFocus: Boolean,
        ): Component {
            if (!selected) { // this will ensure the entire node is rendered with the same background color
                this.backgroundNonSelectionColor = null
                this.background = null
            }
            val component = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus)

            // Values that are not DefaultMutableTreeNode pass null to renderIcon, so subclasses
            // must handle null.
            val node = value as? DefaultMutableTreeNode
            val userObject = node?.userObject

            // Set after the super call, which assigns its own leaf or folder icon, so this one
            // wins.
            icon = renderIcon(userObject)
            return component
        }
    }

    abstract fun renderIcon(userObject: Any?): Icon
}
