/*
 * Stand-in for the vendor's activation service (POST https://activation.vendor.example/activate.php),
 * which this project cannot reach. It reads and checks each request the way the app sends it and
 * always refuses: it never issues a receipt. The JVM is pointed at it by settings only
 * (jdk.net.hosts.file maps the host name to 127.0.0.1, javax.net.ssl.trustStore trusts its
 * self-signed certificate; the pom makes both), so the app's code is unchanged.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

object ActivationServer {
    private const val PRODUCT = "solsavan.medicaldictionary"
    private val productKey = Regex("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{5}(-[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{5}){4}")
    private val deviceId = Regex("[0-9a-f]{64}")

    /** Serves HTTPS on 127.0.0.1:443 with the key store named by the stub.keystore property. */
    fun start(port: Int = 443): HttpsServer {
        val password = System.getProperty("stub.keystore.password", "changeit").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("stub.keystore")).inputStream().use { load(it, password) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            try {
                respond(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        return server
    }

    private fun respond(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (status, answer) = answer(
            exchange.requestMethod,
            exchange.requestURI.path,
            exchange.requestHeaders.getFirst("Content-Type").orEmpty(),
            body,
        )
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The refusal for one request: a 4xx status and a JSON body with ok=false. */
    fun answer(method: String, path: String, contentType: String, body: String): Pair<Int, JSONObject> {
        if (path != "/activate.php") return refusal(404, "not_found", "There is no such activation address.", body)
        if (method != "POST") return refusal(405, "method_not_allowed", "Activation requests must be sent with POST.", body)
        if (!contentType.startsWith("application/json")) {
            return refusal(415, "unsupported_media_type", "Activation requests must be JSON.", body)
        }
        val request = try {
            JSONTokener(body).nextValue() as? JSONObject
        } catch (_: JSONException) {
            null
        } ?: return refusal(400, "malformed_request", "The activation request could not be read.", body)
        val fields = listOf("product_key", "device_id", "product", "app_version").associateWith { request.optString(it, "") }
        fields.filterValues(String::isBlank).keys.firstOrNull()?.let {
            return refusal(400, "malformed_request", "The activation request has no $it.", body)
        }
        return when {
            fields.getValue("product") != PRODUCT ->
                refusal(422, "unknown_product", "This product cannot be activated here.", body)
            !deviceId.matches(fields.getValue("device_id")) ->
                refusal(422, "invalid_device", "The device identifier is invalid.", body)
            !productKey.matches(fields.getValue("product_key")) ->
                refusal(422, "invalid_key", "Check your product key and try again.", body)
            else -> refusal(
                404,
                "unknown_key",
                "The product key ${fields.getValue("product_key")} is not recognised. This test service activates no key.",
                body,
            )
        }
    }

    // The support id is derived from the request, so the same request always gets the same one.
    private fun refusal(status: Int, code: String, error: String, body: String): Pair<Int, JSONObject> {
        val digest = MessageDigest.getInstance("SHA-256").digest("$code|$body".toByteArray(Charsets.UTF_8))
        val supportId = "STUB-" + digest.take(6).joinToString("") { "%02X".format(it) }
        return status to JSONObject().put("ok", false).put("code", code).put("error", error).put("support_id", supportId)
    }
}
