/*
 * Runs under Robolectric to check two things about TLS. First, TcpTransport only completes a
 * handshake against a chain found in the default trust store. Second, configurePlatformTrust wraps
 * a trust manager the caller supplied whenever a server name is given. The companion creates two
 * separate self-signed "localhost" key stores, and only one of them is saved and made the JVM
 * default trust store through system properties. Each echo server is built on the JDK's provider
 * while Conscrypt is briefly removed.
 */
package org.galdevel.mqtt

import io.ktor.network.tls.TLSConfigBuilder
import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.network.tls.certificates.saveToFile
import kotlinx.coroutines.runBlocking

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.Security
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

import kotlin.concurrent.thread
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertSame

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidTlsTest {
    companion object {
        private fun keyStore() = buildKeyStore { certificate("localhost") { password = "changeit" } }

        private val trusted = keyStore()
        private val untrusted = keyStore()

        /**
         * This runs once when the class is initialised, before any test connects, so the default
         * trust store already points at the trusted key store.
         */
        init {
            val file = File.createTempFile("trust", ".jks").apply { deleteOnExit() }
            trusted.saveToFile(file, "changeit")
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        }
    }

    /** A one-connection echo server on the JDK's TLS, which can't initialise while Conscrypt is a provider. */
    private fun echoServer(keyStore: KeyStore): Int {
        val providers = Security.getProviders()
        val conscrypt = providers.first { it.name.contains("Conscrypt") }
        // The provider is removed by name. It is put back in the finally block even if building
        // the server throws.
        Security.removeProvider(conscrypt.name)
        val server = try {
            val keys = KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, "changeit".toCharArray()) }
            val context = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }
            context.createSSLEngine()
            // Port 0 picks a free port, and a backlog of 1 on loopback is enough for the single
            // client.
            context.serverSocketFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress())
        } finally {
            // insertProviderAt counts positions from 1, so index + 1 returns Conscrypt to the slot
            // it held before.
            Security.insertProviderAt(conscrypt, providers.indexOf(conscrypt) + 1)
        }
        // The thread serves exactly one connection and then closes the server. runCatching absorbs
        // the handshake failure in the untrusted case.
        thread { server.use { runCatching { it.accept().use { s -> s.getInputStream().copyTo(s.getOutputStream()) } } } }
        return server.localPort
    }

    @Test
    fun tlsConnectsOnlyToATrustedChain() = runBlocking {
        val transport = TcpTransport()
        // The server presents the untrusted store's certificate, which is not in the default trust
        // store, so connect fails and the transport stays disconnected.
        assertFails { transport.connect(MqttEndpoint.Tcp("localhost", echoServer(untrusted), tls = true)) }
        assertFalse(transport.isConnected)
        transport.connect(MqttEndpoint.Tcp("localhost", echoServer(trusted), tls = true))
        transport.send(byteArrayOf(0x10, 0x02))
        assertArrayEquals(byteArrayOf(0x10, 0x02), transport.receive())
        transport.close()
    }

    @Test
    fun configuredTrustIsWrappedAndLeftAloneWithoutServerName() {
        // This trust manager accepts only the untrusted store's certificate.
        val configured = TrustManagerFactory.getInstance("PKIX").apply { init(untrusted) }.trustManagers[0]
        fun trustFor(serverName: String?) = TLSConfigBuilder().apply {
            trustManager = configured
            configurePlatformTrust(serverName)
        }.trustManager
        // With no server name, the configured manager comes back as the very same object,
        // unwrapped.
        assertSame(configured, trustFor(null))
        // Passes only through the configured trust: the default one refuses this chain.
        (trustFor("localhost") as HostnameAwareTrustManager)
            .checkServerTrusted(arrayOf(untrusted.getCertificate("localhost") as X509Certificate), "RSA")
    }
}
