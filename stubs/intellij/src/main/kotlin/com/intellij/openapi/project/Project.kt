// Stand-in for the IntelliJ Platform: a project for a folder, with its user data, message bus and services.
package com.intellij.openapi.project

import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VfsWatcher
import com.intellij.util.messages.MessageBus
import java.nio.file.Path

class Project(folder: Path) : UserDataHolderBase() {
    val basePath: String? = folder.toAbsolutePath().normalize().toString()
    val name: String = folder.fileName.toString()
    val messageBus = MessageBus()
    private val services = HashMap<Class<*>, Any>()

    init {
        VfsWatcher(this).start()
    }

    /** Creates the service with its (Project) constructor on first use and keeps that one instance. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        // Any class gets an instance here; the platform needs it declared as a service.
        services[serviceClass] as T? ?: run {
            val service = serviceClass.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
                ?.newInstance(this) ?: serviceClass.getDeclaredConstructor().newInstance()
            services[serviceClass] = service
            service as T
        }
    }

    override fun toString() = "Project($basePath)"
}
