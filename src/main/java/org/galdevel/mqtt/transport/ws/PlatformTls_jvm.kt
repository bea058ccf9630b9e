package org.galdevel.mqtt.transport.ws

import io.ktor.network.tls.TLSConfigBuilder

/**
 * JVM implementation: leaves the default platform trust unchanged.
 */
public fun TLSConfigBuilder.configurePlatformTrust(host: String) {
}
