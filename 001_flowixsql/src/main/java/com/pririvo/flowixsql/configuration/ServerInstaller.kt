/*
 * Contract for placing the server JAR at a given filesystem path.
 */
package com.pririvo.flowixsql.configuration

interface ServerInstaller {

    fun install(jarPath: String)
}
