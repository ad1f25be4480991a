/*
 * Implements LoggerFacade by passing each message unchanged to the IntelliJ platform Logger for
 * the given class; getLogger chooses it whenever an application instance exists.
 */
package com.pririvo.flowixsql

import com.intellij.openapi.diagnostic.Logger

class IJLogger(cl: Class<*>) : LoggerFacade {
    private val logger = Logger.getInstance(cl)
    override fun error(message: String?) {
        logger.error(message)
    }

    override fun warn(message: String?) {
        logger.warn(message)
    }

    override fun info(message: String?) {
        logger.info(message)
    }

    override fun trace(message: String?) {
        logger.trace(message)
    }

    override fun debug(message: String?) {
        logger.debug(message)
    }
}
