// Stand-in for the IntelliJ Platform: the IDE log, over java.util.logging.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val delegate: java.util.logging.Logger) {
    fun error(message: String?) = delegate.severe(message)
    fun warn(message: String?) = delegate.warning(message)
    fun info(message: String?) = delegate.info(message)
    fun debug(message: String?) = delegate.fine(message)
    fun trace(message: String?) = delegate.finer(message)

    companion object {
        @JvmStatic
        fun getInstance(cl: Class<*>) = Logger(java.util.logging.Logger.getLogger(cl.name))
    }
}
