/*
 * Tests the WebSocket transport against an embedded Netty server that has plain and TLS
 * connectors. /echo records the offered subprotocol header and sends each frame back as a binary
 * frame. /close closes immediately, and /text replies with a text frame. ports maps each connector
 * type to the port it actually bound to. The tests cover subprotocol offering, caller-supplied
 * trust for wss, the order in which TLS hooks run, and the error cases.
 */
package org.galdevel.mqtt.transport.ws

import io.ktor.network.tls.TLSConfigBuilder
import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.server.application.install
import io.ktor.server.engine.ConnectorType
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import javax.net.ssl.TrustManagerFactory
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.galdevel.mqtt.MqttEndpoint
import org.galdevel.mqtt.MqttTransport
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class WebSocketTransportTest {
  companion object {
    private val keyStore = buildKeyStore { certificate("localhost") { password = "changeit" } }
    /**
     * This holds the protocol header from the most recent /echo session, read after the round
     * trip.
     */
    private var offered: String? = null
    private val ports = embeddedServer(Netty, configure = {
      connector { host = "127.0.0.1" }
      sslConnector(keyStore, "localhost", { "changeit".toCharArray() }, { "changeit".toCharArray() }) {
        host = "127.0.0.1"
        port = 0
      }
    }) {
      install(WebSockets)
      routing {
        webSocket("/echo") {
          offered = call.request.headers["Sec-WebSocket-Protocol"]
          for (frame in incoming) send(Frame.Binary(true, frame.readBytes()))
        }
        webSocket("/close") { close() }
        webSocket("/text") { send(Frame.Text("not mqtt")) }
      }
    }.start().let { runBlocking { it.engine.resolvedConnectors() } }.associate { it.type to it.port }
  }

  private fun ws(path: String) = MqttEndpoint.WebSocket("ws://127.0.0.1:${ports[ConnectorType.HTTP]}$path", listOf("mqtt"))

  /**
   * Both sends happen before either receive, so this checks that each frame comes back as its own
   * receive, in order.
   */
  private suspend fun roundTrip(transport: MqttTransport) {
    transport.send(byteArrayOf(0x10, 0x01))
    transport.send(byteArrayOf(0x20, 0x02))
    assertArrayEquals(byteArrayOf(0x10, 0x01), transport.receive())
    assertArrayEquals(byteArrayOf(0x20, 0x02), transport.receive())
  }

  @Test
  fun framesRoundTripOverWs(): Unit = runBlocking {
    val endpoint = MqttEndpoint.WebSocket(ws("/echo").url, listOf("mqtt", "mqttv3.1"))
    val transport = WebSocketTransportFactory().create(endpoint)
    transport.connect(endpoint)
    roundTrip(transport)
    // The two offered protocols arrive joined in one header as "mqtt, mqttv3.1".
    assertEquals("mqtt, mqttv3.1", offered)
    assertTrue(transport.isConnected)
    transport.close()
    assertFalse(transport.isConnected)
  }

  @Test
  fun wssTrustsOnlyWhatTheCallerConfigures(): Unit = runBlocking {
    val trust = TrustManagerFactory.getInstance("PKIX").apply { init(keyStore) }.trustManagers[0]
    val endpoint = MqttEndpoint.WebSocket("wss://localhost:${ports[ConnectorType.HTTPS]}/echo", listOf("mqtt"))
    // The factory's lambda sets a trust manager built from the server's own key store, so the
    // self-signed "localhost" certificate is accepted.
    val transport = WebSocketTransportFactory { trustManager = trust }.create(endpoint)
    transport.connect(endpoint)
    roundTrip(transport)
    transport.close()
    val plain = WebSocketTransport()
    // Without that lambda the self-signed certificate is not trusted, so the handshake fails.
    assertFails { plain.connect(endpoint) }
    // Reading the private field shows a failed connect leaves no HTTP client stored.
    assertNull(plain.javaClass.getDeclaredField("client").apply { isAccessible = true }[plain])
  }

  @Test
  fun platformTrustRunsAfterTheCallersLambda() {
    val calls = mutableListOf<String>()
    // The trailing hook receives the host as its second argument, and the recorded order shows the
    // caller's lambda runs first.
    TLSConfigBuilder().applyWsTls("broker", { calls += "caller" }) { _, host -> calls += "platform $host" }
    assertEquals(listOf("caller", "platform broker"), calls)
  }

  @Test
  fun errorPaths(): Unit = runBlocking {
    val tcp = MqttEndpoint.Tcp("localhost", 1883, tls = false)
    val transport = WebSocketTransport()
    assertFalse(WebSocketTransportFactory().supports(tcp))
    // A TCP endpoint is rejected with IllegalArgumentException, and send before any connect throws
    // IllegalStateException.
    assertFailsWith<IllegalArgumentException> { transport.connect(tcp) }
    assertFailsWith<IllegalStateException> { transport.send(byteArrayOf(0)) }
    // The same transport reconnects for each path. Both an immediate close and a text frame must
    // make receive fail.
    for (path in listOf("/close", "/text")) {
      transport.connect(ws(path))
      assertFails { transport.receive() }
    }
    transport.close()
  }
}
