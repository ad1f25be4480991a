/*
 * Sends management commands to the running server over a `Client` on localhost, using the port
 * from `ConfigService`. Every command goes through `sendCmd`, which throws if the client is not
 * ready. Each message starts with a 5-byte header: a command letter, then a length field written
 * from index 1. The include and exclude commands follow the header with a JSON payload. `connect`
 * and `stopServer` publish APP_CONNECTED and APP_DISCONNECTED, which `FlowixService` uses to track
 * readiness.
 */
package com.pririvo.flowixsql.services

import com.pririvo.flowixsql.Client
import com.pririvo.flowixsql.Command
import com.pririvo.flowixsql.IJLogger
import com.pririvo.flowixsql.LoggerFacade
import com.pririvo.flowixsql.SoutLogger
import com.pririvo.flowixsql.internal.int4
import com.pririvo.flowixsql.listeners.Topics
import com.pririvo.flowixsql.submitEvent
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.UUID

@Service(Service.Level.PROJECT)
class ManagerService(private val project: Project) : Disposable {
    private val configService: ConfigService = project.service<ConfigService>()

    private var client: Client = Client("localhost")
    private val log: LoggerFacade = if (ApplicationManager.getApplication() != null) {
        IJLogger(ManagerService::class.java)
    } else {
        SoutLogger(ManagerService::class.java)
    }

    override fun dispose() {
    }

    fun connect(): Boolean {
        // APP_CONNECTED is published only when the connection succeeds; a failure just returns
        // false.
        val connected = this.client.connect(this.configService.getManagePort())
        if (connected) project.submitEvent(Topics.APP_CONNECTED)
        return connected
    }

    fun enableLog() {
        this.sendCmd(Command.LOG)
    }

    fun disableLog() {
        this.sendCmd(Command.LOG_STOP)
    }

    fun stopServer() {
        // Disconnect is announced before the quit is sent, so readiness drops even if `sendCmd`
        // then throws.
        project.submitEvent(Topics.APP_DISCONNECTED)
        this.sendCmd(Command.QUIT)
    }

    /**
     * Add mocks on server.
     */
    fun enableMocks(ids: List<UUID>) {
        // Jackson writes the UUID list as a JSON array of strings; an empty list is sent as "[]",
        // a 2-byte payload.
        this.sendCmd(Command.INCLUDE_MOCKS, ObjectMapper().writeValueAsString(ids))
    }

    /**
     * Exclude mocks on server.
     */
    fun disableMocks(ids: List<UUID>) {
        this.sendCmd(Command.EXCLUDE_MOCKS, ObjectMapper().writeValueAsString(ids))
    }

    private fun sendCmd(cmd: Command, data: String? = null) {

        // Every command, including quit, fails fast here rather than writing to an unconnected
        // client.
        if (!this.client.ready) {
            throw IllegalStateException("Management connection not ready")
        }
        log.debug("Sending management message from client: cmd=$cmd, data=$data")
        when (cmd) {
            // Commands with no payload send the letter followed by four zero bytes, an empty
            // length field.
            Command.LOG -> {
                client.write(byteArrayOf('L'.code.toByte(), 0x00, 0x00, 0x00, 0x00))
            }

            Command.LOG_STOP -> {
                client.write(byteArrayOf('l'.code.toByte(), 0x00, 0x00, 0x00, 0x00))
            }

            Command.QUIT -> {
                client.write(byteArrayOf('Q'.code.toByte(), 0x00, 0x00, 0x00, 0x00))
            }

            Command.INCLUDE_MOCKS -> {
                if (data == null) {
                    throw IllegalArgumentException("data can't be null for <I> message")
                }
                // The bytes are UTF-8, so the length written into the header counts bytes, not
                // characters.
                val bytes: ByteArray = data.encodeToByteArray()
                val header = ByteArray(5)
                header[0] = 'I'.code.toByte()
                // Writes the payload byte count into the header starting at index 1, right after
                // the command letter.
                int4(header, 1, bytes.size)
                client.write(header)
                client.write(bytes)
            }

            Command.EXCLUDE_MOCKS -> {
                if (data == null) {
                    throw IllegalArgumentException("data can't be null for <E> message")
                }
                val bytes: ByteArray = data.encodeToByteArray()
                val header = ByteArray(5)
                header[0] = 'E'.code.toByte()
                int4(header, 1, bytes.size)
                client.write(header)
                client.write(bytes)
            }
        }
    }

}
