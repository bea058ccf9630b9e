package org.galdevel.mqtt

import io.ktor.network.tls.TLSConfigBuilder

import java.security.KeyStore

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Wraps the configured trust manager, or the system default one when none is set, so server chains
 * are verified against [serverName]. Does nothing when no server name is given.
 */
internal actual fun TLSConfigBuilder.configurePlatformTrust(serverName: String?) {
    // Without a server name (an IP-literal host), the builder's trust manager is left unchanged.
    if (serverName == null) return
    // An existing X509 trust manager is wrapped, not replaced, so custom trust is kept. first()
    // throws if the default factory yields none.
    val baseTrustManager =
        (trustManager as? X509TrustManager)
            ?: TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }
                .trustManagers
                .filterIsInstance<X509TrustManager>()
                .first()
    trustManager = HostnameAwareTrustManager(baseTrustManager, serverName)
}
