/*
 * Five-level logging contract, implemented by IJLogger and SoutLogger.
 */
package com.pririvo.flowixsql

interface LoggerFacade {
    fun error(message: String?)
    fun warn(message: String?)
    fun info(message: String?)
    fun debug(message: String?)
    fun trace(message: String?)
}
