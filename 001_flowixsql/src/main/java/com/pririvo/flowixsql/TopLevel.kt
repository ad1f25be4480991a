/*
 * Shared helpers for default config text and file writing, string cropping, IDE notifications,
 * message-bus publishing, version checks, logger choice, JSON parsing and toolbar refreshing.
 * Event helpers and refreshToolbar accept a null project and then do nothing.
 */
package com.pririvo.flowixsql

import com.pririvo.flowixsql.listeners.MessageEvent
import com.pririvo.flowixsql.listeners.RunEvent
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.messages.Topic
import com.intellij.util.text.VersionComparatorUtil
import com.intellij.util.ui.UIUtil
import updateActionsAsync
import java.io.File
import javax.swing.SwingUtilities

/**
 * Indented raw text; writeTo strips the common indentation before saving it.
 */
const val FLOWIX_DEFAULT_CONFIG = """
        targetHost: "localhost"
        targetPort: 5432
        localPort: 10001
        managePort: 7777
        filters: []
        logLevel: INFO
    """

/**
 * Returns false instead of throwing when the write fails.
 */
fun String.writeTo(file: File) = runCatching { file.writeText(this.trimIndent()) }.isSuccess

/**
 * Keeps the first n characters and appends ... only if text was cut, e.g. abcdef.crop(3) gives
 * abc..., ab.crop(3) gives ab.
 */
fun String.crop(n: Int) = take(n) + if (length > n) "..." else ""

fun Project.notifyError(content: String) = NotificationGroupManager.getInstance()
    .getNotificationGroup("FlowixNotifications")
    .createNotification("Error", content, NotificationType.ERROR)
    .notify(this)

fun Project.notifyInfo(content: String) = NotificationGroupManager.getInstance()
    .getNotificationGroup("FlowixNotifications")
    .createNotification("Info", content, NotificationType.INFORMATION)
    .notify(this)

/**
 * syncPublisher invokes subscribers on the calling thread before returning.
 */
fun Project?.submitEvent(event: Topic<out RunEvent>) {
    this?.messageBus?.syncPublisher(event)?.run()
}

fun <T> Project?.submitEvent(event: Topic<out MessageEvent<T>>, message: T) {
    this?.messageBus?.syncPublisher(event)?.send(message)
}

/**
 * True when the running IDE's full version is at least the given one.
 */
fun apiVersionSatisfy(version: String) =
    VersionComparatorUtil.compare(ApplicationInfo.getInstance().fullVersion, version) >= 0

/**
 * Falls back to standard output when no IntelliJ application exists; the logger is named after the
 * receiver's static type.
 */
inline fun <reified T : Any> T.getLogger() =
    if (ApplicationManager.getApplication() == null) SoutLogger(T::class.java)
    else IJLogger(T::class.java)

/**
 * Builds a new ObjectMapper on every call; malformed JSON throws.
 */
fun <T> String.deserializeJson(type: TypeReference<T>): T = ObjectMapper().readValue(this, type)

fun refreshToolbar(project: Project?) {
    val toolWindowId = "Flowix SQL"
    if (project == null) {
        return
    }
    val toolWindowManager = ToolWindowManager.getInstance(project)
    // Returns quietly if no tool window with this id is registered.
    val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: return
    val component = toolWindow.component

    // Traversal and updates run later on the Swing event thread.
    SwingUtilities.invokeLater {
        UIUtil.uiTraverser(component)
            .filter(ActionToolbar::class.java)
            .forEach {
                if (apiVersionSatisfy("2024.1")) {
                    it.updateActionsAsync()
                } else {
                    it.updateActionsImmediately()
                }
            }
    }
}
