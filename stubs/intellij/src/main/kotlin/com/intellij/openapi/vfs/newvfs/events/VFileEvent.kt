// Stand-in for the IntelliJ Platform: a created, changed or deleted file, and a moved one.
package com.intellij.openapi.vfs.newvfs.events

open class VFileEvent(val path: String) {
    override fun toString() = path
}

class VFileMoveEvent(path: String, val oldPath: String) : VFileEvent(path)
