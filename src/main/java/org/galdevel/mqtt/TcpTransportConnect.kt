package org.galdevel.mqtt

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.network.tls.tls

import kotlinx.coroutines.Dispatchers

/**
 * Opens a TCP connection to [endpoint], upgrading it to TLS when requested, and stores the socket,
 * selector and channels on the transport. No server name is sent for IP-literal hosts.
 * On failure the socket and selector are closed and the error is rethrown.
 */
internal suspend fun TcpTransport.connectTcp(endpoint: MqttEndpoint) {
    val selector = SelectorManager(Dispatchers.IO)
    try {
        val rawSocket = aSocket(selector).tcp().connect((endpoint as MqttEndpoint.Tcp).host, endpoint.port)
        socket =
            if (endpoint.tls) {
                try {
                    // IP literals get null, so no server name is sent and platform trust wrapping
                    // is skipped.
                    val tlsServerName = endpoint.host.takeIf { !TcpTransport.isIpLiteral(it) }
                    rawSocket.tls(Dispatchers.IO) {
                        serverName = tlsServerName
                        configurePlatformTrust(tlsServerName)
                    }
                } catch (e: Exception) {
                    // The socket property is not yet assigned here, so the outer catch cannot
                    // close rawSocket and it must be closed now.
                    try {
                        rawSocket.close()
                    } catch (_: Exception) {
                    }
                    throw e
                }
            } else {
                rawSocket
            }
        selectorManager = selector
        readChannel = socket!!.openReadChannel()
        // Writers must flush explicitly.
        writeChannel = socket!!.openWriteChannel(autoFlush = false)
    } catch (e: Exception) {
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        // Cleared so a failed connect leaves no half-open socket on the transport.
        socket = null
        selector.close()
        throw e
    }
}
