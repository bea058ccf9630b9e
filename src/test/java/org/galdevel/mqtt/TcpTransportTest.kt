/*
 * Tests TcpTransport against a plain loopback ServerSocket. The tests cover an echo round trip,
 * close, a peer that hangs up, a port that has been closed, and the IP-literal check. JUnit
 * creates a new instance for each test, so each one gets its own free port and a fresh transport.
 */
package org.galdevel.mqtt

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import java.io.EOFException
import java.net.InetAddress
import java.net.ServerSocket

import kotlin.concurrent.thread
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class TcpTransportTest {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private val endpoint = MqttEndpoint.Tcp("127.0.0.1", server.localPort, tls = false)
    private val transport = TcpTransport()

    @Test
    fun bytesComeBackAndCloseEndsTheConnection() = runBlocking {
        // The echo thread only ends when transport.close makes its input stream reach end of
        // stream. The join and isAlive check below depend on that.
        val echo = thread { server.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
        withTimeout(10_000) {
            transport.connect(endpoint)
            assertTrue(transport.isConnected)
            transport.send(byteArrayOf(0x10, 0x02))
            assertArrayEquals(byteArrayOf(0x10, 0x02), transport.receive())
            transport.close()
        }
        assertFalse(transport.isConnected)
        echo.join(10_000)
        assertFalse(echo.isAlive)
    }

    @Test
    fun peerCloseAndClosedPortFail() = runBlocking {
        // The server accepts and closes at once, so the client's next read hits end of stream.
        thread { server.accept().close() }
        transport.connect(endpoint)
        withTimeout(10_000) { assertFailsWith<EOFException> { transport.receive() } }
        transport.close()
        server.close()
        // The server socket is now closed, so nothing listens on the port and connect must fail.
        assertFails { transport.connect(endpoint) }
        assertFalse(transport.isConnected)
    }

    @Test
    fun ipLiteralsAreTold() {
        assertTrue(TcpTransport.isIpLiteral("127.0.0.1") && TcpTransport.isIpLiteral("::1"))
        assertFalse(TcpTransport.isIpLiteral("broker.local") || TcpTransport.isIpLiteral("127.example"))
    }
}
