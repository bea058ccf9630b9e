package org.galdevel.mqtt

/** Where a broker is reached: a TCP host and port, optionally over TLS, or a WebSocket URL. */
sealed class MqttEndpoint {
    data class Tcp(val host: String, val port: Int, val tls: Boolean) : MqttEndpoint()

    /** [protocols] are offered to the server in `Sec-WebSocket-Protocol`. */
    data class WebSocket(val url: String, val protocols: List<String>) : MqttEndpoint()
}

/** Moves raw MQTT packet bytes to and from a broker. */
interface MqttTransport {
    val isConnected: Boolean

    suspend fun connect(endpoint: MqttEndpoint)

    suspend fun send(bytes: ByteArray)

    /** Suspends until bytes arrive and returns them. */
    suspend fun receive(): ByteArray

    suspend fun close()
}

/** Creates transports for the endpoints it [supports]. */
interface MqttTransportFactory {
    fun supports(endpoint: MqttEndpoint): Boolean

    fun create(endpoint: MqttEndpoint): MqttTransport
}
