/*
 * Opens a TCP connection to a server, retrying refused attempts, then reads pipe-delimited
 * messages on an IO coroutine and republishes each on the project message bus by its one-letter
 * type. write sends raw bytes and does nothing until connect has set up the stream.
 */
package com.pririvo.flowixsql

import com.pririvo.flowixsql.listeners.Topics
import com.intellij.openapi.application.ApplicationManager
import java.io.OutputStream
import java.net.ConnectException
import java.net.Socket
import java.util.NoSuchElementException
import java.util.Scanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Client(
    private val address: String
) {
    /**
     * True only after a successful connect has set the socket, the reader and the writer.
     */
    val ready: Boolean
        get() = !(connection == null || reader == null || writer == null)
    private var connection: Socket? = null
    private var reader: Scanner? = null
    private var writer: OutputStream? = null
    private val log = getLogger()

    companion object {
        private const val RETRY_DELAY = 500L
        private const val MAX_RETRIES = 10
    }

    /**
     * Makes up to MAX_RETRIES attempts RETRY_DELAY ms apart, so it gives up after roughly 10 × 500
     * ms = 5 s. Only ConnectException is retried; other I/O errors propagate.
     */
    fun connect(
        port: Int,
    ): Boolean {
        var retries = 0

        while (retries < MAX_RETRIES) {
            try {
                connection = Socket(address, port)
                // Messages are split on the pipe character, so the stream Nhi|Q| yields Nhi and
                // then Q.
                reader = Scanner(connection!!.getInputStream()).useDelimiter("\\|")
                writer = connection!!.getOutputStream()
                log.info("Connected to server at $address on port $port")

                // Run read loop asynchronously
                CoroutineScope(Dispatchers.IO).launch {
                    read()
                }
                return true
            } catch (e: ConnectException) {
                retries++
                Thread.sleep(RETRY_DELAY)
                log.info("Retrying connection to $address:$port after $retries retries")
            }
        }
        log.error("Could not connect to server after $retries retries")
        return false
    }

    fun write(message: ByteArray) {
        writer?.write(message)
    }

    private fun read() {
        try {
            while (true) {
                val message = reader!!.next()
                log.warn("Incoming message: $message")
                // The first character picks the topic and the rest is the body, so Nhello gives
                // type N and body hello.
                val type = message.substring(0, 1)
                val body = message.substring(1)
                val event = when (type) {
                    "E" -> Topics.CORRUPTION_NOTICE_EVENT
                    "N" -> Topics.SERVER_NOTIFICATION_EVENT
                    "L" -> Topics.UPDATE_LOADED_LIST_EVENT
                    "Q" -> Topics.SERVER_QUIT_EVENT
                    else -> throw IllegalStateException("The client does not support message $type")
                }
                // Publishing runs later on the UI thread, and the event is dropped while
                // ProjectContext.project is null.
                ApplicationManager.getApplication().invokeLater {
                    ProjectContext.project.submitEvent(event, body)
                }
                log.info("Received server message with type: $type and body: $body")
            }
        } catch (_: NoSuchElementException) {
            // Once the stream ends, next throws NoSuchElementException, which is treated as the
            // server disconnecting.
            log.info("The server disconnected")
            reader?.close()
            writer?.close()
        }
    }
}
