package org.galdevel.mqtt

import io.ktor.network.tls.TLSConfigBuilder

/** Sets the platform's trust for a TLS connection to [serverName] (null for IP-literal hosts). */
internal expect fun TLSConfigBuilder.configurePlatformTrust(serverName: String?)
