/*
 * Shows mocks and mock folders in a tree whose icons reflect each mock's state, and gives
 * corrupted mocks a hover tooltip. Corruption messages arrive over the message bus and are stored
 * by mock id on the Swing event thread. The tooltip method later looks them up when the hovered
 * node holds a corrupted mock.
 */
package com.pririvo.flowixsql.ui

import com.pririvo.flowixsql.data.Mock
import com.pririvo.flowixsql.data.MockFolder
import com.pririvo.flowixsql.data.MockState
import com.pririvo.flowixsql.deserializeJson
import com.pririvo.flowixsql.listeners.StringMessageEvent
import com.pririvo.flowixsql.listeners.Topics
import com.fasterxml.jackson.core.type.TypeReference
import com.intellij.icons.AllIcons
import com.intellij.openapi.util.IconLoader
import com.intellij.util.messages.MessageBusConnection
import java.awt.event.MouseEvent
import java.util.HashMap
import java.util.UUID
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode

class MockTree(messageBus: MessageBusConnection, root: DefaultMutableTreeNode) : PanelTree(root) {

    // Map to store tooltips for corrupted mocks
    private var tooltips: MutableMap<UUID, String> = HashMap()

    init {
        // Subscribe to the corruption notice event
        messageBus.subscribe(
            Topics.CORRUPTION_NOTICE_EVENT,
            StringMessageEvent {
                // save corruption message
                SwingUtilities.invokeLater {
                    // The payload is a JSON string array: element 0 is the mock's UUID text and
                    // element 1 the message, so fewer than two elements or a malformed UUID throws
                    // here.
                    val arr = it.deserializeJson(object : TypeReference<Array<String>>() {})
                    // A later notice for the same id replaces the earlier message.
                    tooltips[UUID.fromString(arr.first())] = arr[1]
                }
            })
    }

    /**
     * Disabled mocks reuse the trace icon, and folders that are not enabled get the shadowed
     * folder icon.
     */
    override fun renderIcon(userObject: Any?) = when (userObject) {
        is Mock -> when (userObject.state) {
            MockState.ON_FLY -> IconLoader.getIcon("/icons/m.svg", this::class.java)
            MockState.CORRUPTED -> IconLoader.getIcon("/icons/m_err.svg", this::class.java)
            MockState.DISABLED -> IconLoader.getIcon("/icons/trace.svg", this::class.java)
        }

        is MockFolder -> when (userObject.enabled) {
            true -> AllIcons.Nodes.Folder
            else -> IconLoader.getIcon("/icons/folder_shadowed.svg", this::class.java)
        }

        else -> AllIcons.General.Tree
    }

    override fun getToolTipText(e: MouseEvent): String? {
        // Takes the row closest to the pointer, even when the pointer is not over a row; a
        // corrupted mock with no stored message yields null, so no tooltip shows.
        val path = getClosestPathForLocation(e.x, e.y) ?: return null
        val component: DefaultMutableTreeNode = path.lastPathComponent as DefaultMutableTreeNode
        return if (component.userObject is Mock && (component.userObject as Mock).state == MockState.CORRUPTED)
            tooltips[(component.userObject as Mock).id]
        else
            null
    }
}
