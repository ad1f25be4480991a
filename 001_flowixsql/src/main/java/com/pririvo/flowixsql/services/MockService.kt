/*
 * Defines the mock storage operations `FlowixService` delegates to. Full loads accept a nullable
 * directory, while the conditional reloads require one and take the changed file's path.
 * `deleteMock` reports through `DeletingResult` whether a file remains that must be reloaded.
 */
package com.pririvo.flowixsql.services

import com.pririvo.flowixsql.data.Mock
import com.pririvo.flowixsql.ui.TreeElement
import java.io.File

interface MockService {
    fun updateMockTree(message: String, node: TreeElement)
    fun loadMocks(root: TreeElement, mockDirectory: File?): TreeElement
    fun loadMocksIfRequired(changedFile: String, root: TreeElement, mockDirectory: File): TreeElement
    fun loadTraces(root: TreeElement, logDirectory: File?): TreeElement
    fun loadTracesIfRequired(changedFile: String, root: TreeElement, logDirectory: File): TreeElement
    fun saveMock(mock: Mock)
    fun deleteMock(mock: Mock): DeletingResult
    fun newMock(nodePath: String): Mock?
    fun newMockDir(parentPath: String, nodePath: String): String
    fun switchState(node: TreeElement): TreeElement

    /**
     * Tells the caller whether the mock's file still exists after the delete and needs reloading,
     * or was removed from disk.
     */
    enum class DeletingResult {
        /**
         * File was saved, so need to reload after deleting
         * */
        FILE_SAVED,

        /**
         * No other documents exists. Delete file from filesystem
         * */
        FILE_DELETED
    }
}
