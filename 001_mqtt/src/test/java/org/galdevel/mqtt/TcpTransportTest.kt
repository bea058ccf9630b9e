package org.galdevel.mqtt

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import java.io.EOFException
import java.net.InetAddress
import java.net.ServerSocket

import kotlin.concurrent.thread
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class TcpTransportTest {
    private fun server() = ServerSocket(0, 1, InetAddress.getLoopbackAddress())

    private fun endpoint(server: ServerSocket) = MqttEndpoint.Tcp("127.0.0.1", server.localPort, tls = false)

    @Test
    fun bytesComeBackAndCloseEndsTheConnection() = runBlocking {
        server().use { server ->
            val echo = thread { server.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
            val transport = TcpTransport()
            withTimeout(10_000) {
                transport.connect(endpoint(server))
                assertTrue(transport.isConnected)
                transport.send(byteArrayOf(0x10, 0x02, 0x00, 0x3c))
                assertArrayEquals(byteArrayOf(0x10, 0x02, 0x00, 0x3c), transport.receive())
                transport.close()
            }
            assertFalse(transport.isConnected)
            echo.join(10_000)
            assertFalse(echo.isAlive)
        }
    }

    @Test
    fun failedConnectAndPeerCloseFail() = runBlocking {
        val transport = TcpTransport()
        val closedPort = server().apply { close() }
        assertFailsWith<Exception> { transport.connect(endpoint(closedPort)) }
        assertFalse(transport.isConnected)
        server().use { server ->
            thread { server.accept().close() }
            transport.connect(endpoint(server))
            withTimeout(10_000) { assertFailsWith<EOFException> { transport.receive() } }
            transport.close()
        }
    }
}
