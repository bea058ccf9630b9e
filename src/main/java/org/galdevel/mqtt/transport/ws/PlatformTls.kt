package org.galdevel.mqtt.transport.ws

import io.ktor.network.tls.TLSConfigBuilder

/**
 * Applies TLS configuration to the Ktor client for a WebSocket connection.
 *
 * - The user-provided lambda in [configureTls], if any, is called first.
 * - [platformTrust] is then always called with [host].
 *
 * [host] is passed down for platform-specific verification logic.
 * [platformTrust] is the platform-specific trust configuration.
 */
public fun TLSConfigBuilder.applyWsTls(
    host: String,
    configureTls: ((TLSConfigBuilder) -> Unit)? = null,
    platformTrust: (TLSConfigBuilder, String) -> Unit = { builder, h -> builder.configurePlatformTrust(h) },
) {
  // Runs before platformTrust, so for any setting both of them touch, the platform trust's value
  // is the one that stays.
  configureTls?.invoke(this)
  platformTrust(this, host)
}
