/*
 * Prints each message to standard output as class:LEVEL: message, e.g.
 * com.pririvo.flowixsql.Client:INFO: hi; a null message prints as empty text.
 */
package com.pririvo.flowixsql

class SoutLogger(cl: Class<*>) : LoggerFacade {
    private val clName = cl.name
    private val log = { lvl: String, message: String ->
        println("$clName:$lvl: $message")
    }

    override fun error(message: String?) {
        log("ERROR", message ?: "")
    }

    override fun warn(message: String?) {
        log("WARN", message ?: "")
    }

    override fun info(message: String?) {
        log("INFO", message ?: "")
    }

    override fun trace(message: String?) {
        log("TRACE", message ?: "")
    }

    override fun debug(message: String?) {
        log("DEBUG", message ?: "")
    }
}
