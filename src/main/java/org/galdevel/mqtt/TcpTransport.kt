/*
 * Carries raw MQTT bytes over a TCP socket, with TLS as an option. The actual connection is opened
 * by connectTcp, and the four internal fields hold the socket, selector and channels that send,
 * receive and close then use. One receive returns whatever bytes are available, up to 8192. A
 * single MQTT packet can therefore span several calls, or share a call with the next packet. close
 * must run to free the selector, and after it the transport reports not connected.
 */
package org.galdevel.mqtt

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.isClosed
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writeFully

import java.io.EOFException

/** TCP transport, optionally over TLS; [connect] goes through [connectTcp]. */
class TcpTransport : MqttTransport {
    /**
     * These are internal, so code elsewhere in the module can fill them in. close resets all four
     * to null.
     */
    internal var socket: Socket? = null
    internal var selectorManager: SelectorManager? = null
    internal var readChannel: ByteReadChannel? = null
    internal var writeChannel: ByteWriteChannel? = null

    /**
     * A null socket gives null == false, so a transport that was never connected or has been
     * closed reports false.
     */
    override val isConnected: Boolean get() = socket?.isClosed == false

    override suspend fun connect(endpoint: MqttEndpoint) = connectTcp(endpoint)

    override suspend fun send(bytes: ByteArray) {
        val channel = writeChannel ?: error("Not connected")
        channel.writeFully(bytes)
        // The write channel is opened without auto-flush.
        channel.flush()
    }

    override suspend fun receive(): ByteArray {
        val buffer = ByteArray(8192)
        val count = (readChannel ?: error("Not connected")).readAvailable(buffer)
        // readAvailable returns -1 once the peer has shut its side, and that becomes an
        // EOFException instead of an empty array.
        if (count < 0) throw EOFException("Connection closed by peer")
        // This trims to the bytes actually read. For example, a 2-byte read yields a 2-byte array.
        return buffer.copyOf(count)
    }

    override suspend fun close() {
        try {
            socket?.close()
        } finally {
            selectorManager?.close()
            socket = null
            selectorManager = null
            readChannel = null
            writeChannel = null
        }
    }

    companion object {
        /**
         * matches needs the whole string to fit, so "127.example" is rejected.
         */
        private val ipv4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")

        /** True for IPv4 literals and for IPv6 ones, bracketed or not: host names hold no colon. */
        fun isIpLiteral(host: String): Boolean = ':' in host || ipv4.matches(host)
    }
}
