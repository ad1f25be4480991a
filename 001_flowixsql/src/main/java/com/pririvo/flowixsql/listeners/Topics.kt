/*
 * Declares the IntelliJ message-bus topics used by the plugin. Each topic pairs a display name
 * with a listener interface, and that interface fixes the callback shape: RunEvent subtypes use
 * run(), and the other topics use send(String).
 */
package com.pririvo.flowixsql.listeners

import com.intellij.util.messages.Topic

object Topics {
    val TRACE_TREE_REFRESHING_EVENT: Topic<TraceTreeRefreshingEvent> =
        Topic.create("Refresh trace tree", TraceTreeRefreshingEvent::class.java)

    val MOCK_TREE_REFRESHING_EVENT: Topic<MockTreeRefreshingEvent> =
        Topic.create("Refresh mock tree", MockTreeRefreshingEvent::class.java)

    val TRACE_FILES_RELOAD_EVENT: Topic<TraceFilesReloadEvent> =
        Topic.create("Reload trace files", TraceFilesReloadEvent::class.java)

    val MOCK_FILES_RELOAD_EVENT: Topic<MockFilesReloadEvent> =
        Topic.create("Reload mock files", MockFilesReloadEvent::class.java)

    /**
     * UPDATE_LOADED_LIST_EVENT, CORRUPTION_NOTICE_EVENT and SERVER_NOTIFICATION_EVENT share the
     * StringMessageEvent type, so listeners are told apart only by which topic object they
     * subscribe to.
     */
    val UPDATE_LOADED_LIST_EVENT: Topic<StringMessageEvent> =
        Topic.create("Update loaded mocks", StringMessageEvent::class.java)

    val MOCK_TREE_CLEARING_EVENT: Topic<MockTreeClearingEvent> =
        Topic.create("Clear mock tree", MockTreeClearingEvent::class.java)

    val APP_CONNECTED: Topic<AppConnected> =
        Topic.create("App connected", AppConnected::class.java)

    val APP_DISCONNECTED: Topic<AppDisconnected> =
        Topic.create("App disconnected", AppDisconnected::class.java)

    val CORRUPTION_NOTICE_EVENT: Topic<StringMessageEvent> =
        Topic.create("Failed mock notice", StringMessageEvent::class.java)

    val SERVER_NOTIFICATION_EVENT: Topic<StringMessageEvent> =
        Topic.create("Server notification event", StringMessageEvent::class.java)

    val SERVER_QUIT_EVENT: Topic<QuitEvent> =
        Topic.create("Server quit event", QuitEvent::class.java)
}
