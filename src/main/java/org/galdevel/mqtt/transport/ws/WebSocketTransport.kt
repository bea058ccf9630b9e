/*
 * Carries MQTT bytes over one Ktor WebSocket session as binary frames. connect closes any earlier
 * session, builds a fresh client for the endpoint's host and opens the session. send and receive
 * use that session until close clears both client and session. Sends are serialized by a mutex,
 * which close also takes, waiting at most two seconds, so that teardown does not cut into a send.
 */
package org.galdevel.mqtt.transport.ws

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.http.Url
import io.ktor.network.tls.TLSConfigBuilder
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.galdevel.mqtt.MqttEndpoint
import org.galdevel.mqtt.MqttTransport

/** WebSocket transport using Ktor Client. Always uses binary frames. */
public class WebSocketTransport(
  internal val configureTls: (TLSConfigBuilder.() -> Unit)? = null,
) : MqttTransport {

  private var client: HttpClient? = null
  private var session: DefaultClientWebSocketSession? = null
  private val sendMutex = Mutex()

  private companion object {
    // Each received binary frame is checked against this cap, and it is also passed to the client
    // builder.
    private const val MAX_FRAME_SIZE = 16L * 1024 * 1024 // 16 MB cap
  }

  override suspend fun connect(endpoint: MqttEndpoint) {
    require(endpoint is MqttEndpoint.WebSocket) {
      "WebSocketTransport requires MqttEndpoint.WebSocket"
    }

    // On reconnect, this releases the previous client and session before replacing them.
    close()

    val host = Url(endpoint.url).host
    client = buildWsHttpClient(
      host,
      maxFrameSize = MAX_FRAME_SIZE,
      configureTls = configureTls,
    )

    try {
      session = client!!.webSocketSession(endpoint.url) {
        headers.append("Sec-WebSocket-Protocol", endpoint.protocols.joinToString(", "))
      }
    } catch (e: Exception) {
      // On a failed handshake, the new client is closed and both fields reset to null, so
      // isConnected reports false.
      closeResources()
      throw e
    }
  }

  override suspend fun send(bytes: ByteArray) {
    sendMutex.withLock { // serialize concurrent sends
      val ws = session ?: error("Not connected")
      ws.send(Frame.Binary(fin = true, data = bytes))
    }
  }

  override suspend fun receive(): ByteArray {
    val ws = session ?: error("Not connected")
    // A Close frame or any other non-binary frame raises an exception instead of returning bytes.
    return when (val frame = ws.incoming.receive()) {
      is Frame.Binary -> {
        // Safety cap: reject absurdly large frames
        require(frame.data.size.toLong() <= MAX_FRAME_SIZE) {
          "WebSocket frame size ${frame.data.size} exceeds safety cap $MAX_FRAME_SIZE"
        }
        frame.readBytes()
      }
      is Frame.Close -> {
        throw IllegalStateException("WebSocket closed by server")
      }
      else -> error("Unexpected frame type: ${frame.frameType}")
    }
  }

  override suspend fun close() {
    // Wait up to 2s for an in-flight send to finish; close regardless afterwards.
    val locked = withTimeoutOrNull(2000L) {
      sendMutex.lock()
      true
    } != null
    try {
      closeResources()
    } finally {
      if (locked) {
        sendMutex.unlock()
      }
    }
  }

  private suspend fun closeResources() {
    try {
      session?.close()
    } finally {
      // The nested finally blocks close the client and clear both fields even if closing the
      // session throws.
      try {
        client?.close()
      } finally {
        session = null
        client = null
      }
    }
  }

  override val isConnected: Boolean get() = session?.isActive ?: false
}
