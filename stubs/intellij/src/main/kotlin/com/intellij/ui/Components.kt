// Stand-in for the IntelliJ Platform: the Swing components the plugin uses.
package com.intellij.ui

import javax.swing.DefaultComboBoxModel

class CollectionComboBoxModel<T>(items: List<T>, selection: T?) : DefaultComboBoxModel<T>(java.util.Vector(items)) {
    init {
        selectedItem = selection
    }
}
