// Stand-in for the IntelliJ Platform.
package com.intellij.ui.treeStructure

import javax.swing.JTree
import javax.swing.tree.TreeNode

open class Tree(root: TreeNode) : JTree(root)
