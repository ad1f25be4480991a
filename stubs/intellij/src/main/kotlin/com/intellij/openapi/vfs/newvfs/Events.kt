// Stand-in for the IntelliJ Platform: file change events and their listener.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface BulkFileListener {
    fun before(events: MutableList<out VFileEvent>) {}

    fun after(events: MutableList<out VFileEvent>) {}
}
