package io.nekohasekai.sagernet.ktx

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import io.nekohasekai.sagernet.BuildConfig
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SettingsRegistry
import okhttp3.ConnectionSpec
import okhttp3.Dns
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.TlsVersion
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

/** The User-Agent of the app's own requests. */
fun appUserAgent(): String = "${BuildConfig.APPLICATION_ID}/${BuildConfig.VERSION_NAME}"

/** The VPN network of the running tunnel, if there is one. */
fun tunnelNetwork(): Network? {
    val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
    @Suppress("DEPRECATION")
    return manager.allNetworks.firstOrNull {
        manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }
}

/**
 * A client whose requests go through the tunnel: through the local mixed inbound when it is on,
 * else bound to the tunnel's network ([resolverFromDns]: names are resolved by that network too).
 * [callTimeoutSeconds] > 0 limits each call.
 */
fun appHttpClient(resolverFromDns: Boolean = false, callTimeoutSeconds: Long = 0L): OkHttpClient {
    val builder = OkHttpClient.Builder()
    if (callTimeoutSeconds > 0) builder.callTimeout(callTimeoutSeconds, TimeUnit.SECONDS)
    val mixedPort = SettingsRegistry.listenerPort(SettingsRegistry.Listener.MIXED)
    if (!DataStore.mixedInboundDisabled && mixedPort != null) {
        builder.proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress(InetAddress.getLoopbackAddress(), mixedPort)))
    } else {
        tunnelNetwork()?.let { network ->
            builder.socketFactory(network.socketFactory)
            if (resolverFromDns) builder.dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> = network.getAllByName(hostname).toList()
            })
        }
    }
    return builder.build()
}

/**
 * Limits of [httpGet]: at most [maxBytes] of body are read (0: no limit). [headers] are sent
 * (a User-Agent among them replaces the app's); [tlsVersion] ("1.2", "1.3") and [httpVersion]
 * ("1.1") pin the connection, empty leaves it free.
 */
class HttpGetOptions(
    val maxBytes: Long = 0L,
    val timeoutSeconds: Long = 30L,
    val headers: Map<String, String> = emptyMap(),
    val tlsVersion: String = "",
    val httpVersion: String = "",
)

/** The outcome of [httpGet]: the body and response [headers] when [ok], else the reason in [error]. */
class HttpGetResult(val data: ByteArray = ByteArray(0), val error: String = "", val headers: Headers = Headers.EMPTY) {
    val ok: Boolean get() = error.isEmpty()
}

/** Downloads [url] (blocking); failures and bodies over the limit come back as [HttpGetResult.error]. */
fun httpGet(url: String, options: HttpGetOptions = HttpGetOptions()): HttpGetResult {
    val builder = OkHttpClient.Builder()
        .callTimeout(options.timeoutSeconds, TimeUnit.SECONDS)
    if (options.tlsVersion.isNotEmpty()) builder.connectionSpecs(listOf(
        ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.forJavaName("TLSv${options.tlsVersion}")).build(),
        ConnectionSpec.CLEARTEXT,
    ))
    if (options.httpVersion == "1.1") builder.protocols(listOf(Protocol.HTTP_1_1))
    val client = builder.build()
    return try {
        val request = Request.Builder().url(url).header("User-Agent", appUserAgent())
            .apply { options.headers.forEach { (name, value) -> header(name, value) } }.build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return HttpGetResult(error = "HTTP ${response.code}")
            val source = response.body.source()
            if (options.maxBytes > 0) {
                if (source.request(options.maxBytes + 1)) return HttpGetResult(error = "more than ${options.maxBytes} bytes")
            }
            HttpGetResult(source.readByteArray(), headers = response.headers)
        }
    } catch (e: Exception) {
        HttpGetResult(error = e.readableMessage)
    }
}
