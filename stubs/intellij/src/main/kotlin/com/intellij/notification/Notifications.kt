// Stand-in for the IntelliJ Platform: notification groups registered from plugin.xml, and notifications
// published on the project's bus, where the IDE window shows them.
package com.intellij.notification

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

/**
 * This stub has only INFORMATION and ERROR, while the platform's NotificationType also includes
 * WARNING.
 */
enum class NotificationType { INFORMATION, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    fun notify(project: Project?) {
        Logger.getInstance(Notification::class.java).info("[$type] $title: $content")
        project?.messageBus?.syncPublisher(Notifications.TOPIC)?.notify(this)
    }

    override fun toString() = "$title: $content"
}

fun interface Notifications {
    fun notify(notification: Notification)

    companion object {
        @JvmField
        val TOPIC = Topic.create("Notifications", Notifications::class.java)
    }
}

class NotificationGroup(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}

class NotificationGroupManager private constructor() {
    private val groups = ConcurrentHashMap<String, NotificationGroup>()

    fun register(id: String) {
        groups.putIfAbsent(id, NotificationGroup(id))
    }

    fun getNotificationGroup(groupId: String): NotificationGroup =
        groups[groupId] ?: error("Notification group $groupId is not registered")

    companion object {
        private val instance = NotificationGroupManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
