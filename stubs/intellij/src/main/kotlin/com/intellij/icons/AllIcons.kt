// Stand-in for the IntelliJ Platform: the platform icons the plugin names, as blank placeholders.
package com.intellij.icons

import com.intellij.openapi.util.PlaceholderIcon
import javax.swing.Icon

object AllIcons {
    object Nodes {
        @JvmField
        val Folder: Icon = PlaceholderIcon("AllIcons.Nodes.Folder")
    }

    object General {
        @JvmField
        val Tree: Icon = PlaceholderIcon("AllIcons.General.Tree")
    }

    object Diff {
        @JvmField
        val Remove: Icon = PlaceholderIcon("AllIcons.Diff.Remove")
    }
}
