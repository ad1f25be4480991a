/*
 * Two mock kinds, each giving its display title: editor for MOCK, viewer for TRACE.
 */
package com.pririvo.flowixsql.data

sealed interface MockType {
    val title: String

    data object MOCK : MockType {
        override val title: String = "Mock Editor"
    }

    data object TRACE : MockType {
        override val title: String = "Mock Viewer"
    }
}
