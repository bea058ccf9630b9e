/*
 * Builds a CIO HTTP client with WebSockets capped at maxFrameSize. Its HTTPS TLS settings are
 * applied through applyWsTls using the host and the caller's optional TLS lambda.
 */
package org.galdevel.mqtt.transport.ws

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.network.tls.TLSConfigBuilder

internal fun buildWsHttpClient(
  host: String,
  maxFrameSize: Long,
  configureTls: (TLSConfigBuilder.() -> Unit)?,
): HttpClient = HttpClient(CIO) {
  engine { https { applyWsTls(host, configureTls) } }
  install(WebSockets) { this.maxFrameSize = maxFrameSize }
}
