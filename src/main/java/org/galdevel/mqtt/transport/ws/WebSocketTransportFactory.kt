/*
 * Gives each create call a new WebSocketTransport that shares this factory's optional TLS
 * configuration, and supports accepts only WebSocket endpoints.
 */
package org.galdevel.mqtt.transport.ws

import io.ktor.network.tls.TLSConfigBuilder
import org.galdevel.mqtt.MqttEndpoint
import org.galdevel.mqtt.MqttTransport
import org.galdevel.mqtt.MqttTransportFactory

/**
 * Factory for [WebSocketTransport].
 */
public class WebSocketTransportFactory(
  private val configureTls: (TLSConfigBuilder.() -> Unit)? = null,
) : MqttTransportFactory {
  override fun supports(endpoint: MqttEndpoint): Boolean = endpoint is MqttEndpoint.WebSocket
  /**
   * The endpoint is not checked here; the transport's connect rejects non-WebSocket endpoints.
   */
  override fun create(endpoint: MqttEndpoint): MqttTransport = WebSocketTransport(configureTls)
}
