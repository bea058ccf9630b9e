package org.galdevel.mqtt

import android.net.http.X509TrustManagerExtensions

import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

/**
 * Routes server certificate chain validation through [X509TrustManagerExtensions] so the chain is
 * checked against [hostname], while client-certificate checks and accepted issuers come straight
 * from [delegate].
 */
internal class HostnameAwareTrustManager(
    private val delegate: X509TrustManager,
    private val hostname: String,
) : X509TrustManager {
    /**
     * Wraps the delegate, so host-aware checks use the same trust anchors as the delegate.
     */
    private val extensions = X509TrustManagerExtensions(delegate)

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        delegate.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        // The extra hostname argument lets the platform apply host-specific trust rules that the
        // plain two-argument check cannot.
        extensions.checkServerTrusted(chain, authType, hostname)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
}
