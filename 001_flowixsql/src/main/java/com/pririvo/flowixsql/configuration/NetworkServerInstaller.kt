/*
 * Downloads the server JAR with Apache HttpClient and writes it to a given path. The host and port
 * come from environment variables, with defaults of localhost and 8000, and the file is fetched
 * with a GET of /file. A non-200 status or any exception counts as failure. Failure logs a
 * warning, shows a project error notification and deletes the file.
 */
package com.pririvo.flowixsql.configuration

import com.pririvo.flowixsql.IJLogger
import com.pririvo.flowixsql.LoggerFacade
import com.pririvo.flowixsql.SoutLogger
import com.pririvo.flowixsql.notifyError
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.io.File
import java.io.FileOutputStream
import org.apache.http.HttpHost
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.HttpClients

class NetworkServerInstaller(private val project: Project) : ServerInstaller {

    private val jarLocationHost = System.getenv("JAR_LOCATION_HOST") ?: "localhost"
    /**
     * If JAR_LOCATION_PORT is not numeric, toInt throws when the installer is constructed.
     */
    private val jarLocationPort = System.getenv("JAR_LOCATION_PORT")?.toInt() ?: 8000
    /**
     * Falls back to console logging when no IntelliJ application is running.
     */
    private val logger: LoggerFacade = if (ApplicationManager.getApplication() != null) {
        IJLogger(NetworkServerInstaller::class.java)
    } else {
        SoutLogger(NetworkServerInstaller::class.java)
    }

    override fun install(jarPath: String) {
        HttpClients.createDefault().use {
            val jarFile = File(jarPath)
            // Opening the stream creates or truncates the target file before the request is sent,
            // so each failure path has to delete it.
            val out = FileOutputStream(jarFile)
            val result = try {
                val response = it.execute(
                    HttpHost(jarLocationHost, jarLocationPort), HttpGet("/file")
                )
                if (response.statusLine.statusCode == 200) {
                    response.entity.writeTo(out)
                    out.close()
                    true
                } else {
                    false
                }
            } catch (e: Exception) {
                logger.warn("Failed to connect to server at $jarLocationHost:$jarLocationPort")
                false
            }

            if (!result) {
                val errMsg = "Failed to load a server JAR file to path: $jarPath"
                logger.warn(errMsg)
                project.notifyError(errMsg)
                out.close()
                jarFile.delete()
            }
        }
    }
}
