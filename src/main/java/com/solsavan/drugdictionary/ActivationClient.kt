/*
 * Activates a product key for one device by posting a JSON request over HTTPS and returning a
 * receipt string only after ReceiptVerifier accepts it. The key is normalized and the device
 * identifier checked before any network work. The blocking exchange runs in an async job on the IO
 * dispatcher, while the caller waits with an overall timeout and closes the connection in every
 * case. Every failure the class raises itself is an ActivationException carrying a UiError;
 * network IOExceptions are wrapped the same way and cancellation passes through unchanged.
 */
package com.solsavan.drugdictionary

import android.util.JsonReader
import android.util.JsonToken
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.StringReader
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class ActivationClient {
    suspend fun activate(productKey: String, deviceId: String): String {
        val normalizedKey = normalizeProductKey(productKey)
        // The device identifier must be exactly 64 lowercase hexadecimal characters; uppercase or
        // shorter input is rejected before any connection is opened.
        if (!Regex("[0-9a-f]{64}").matches(deviceId)) {
            throw ActivationException(UiError("The device identifier is invalid.", "invalid_device"))
        }
        // Under supervisorScope a failing async child does not cancel this scope, so its exception
        // surfaces only through await and reaches the catch clauses below.
        return supervisorScope {
            val connection = URL(ACTIVATION_ENDPOINT).openConnection() as HttpsURLConnection
            val request = async(Dispatchers.IO) {
                connection.instanceFollowRedirects = false
                connection.connectTimeout = TIMEOUT_MILLIS
                connection.readTimeout = TIMEOUT_MILLIS
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.useCaches = false
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")
                val body = JSONObject()
                    .put("product_key", normalizedKey)
                    .put("device_id", deviceId)
                    .put("product", "solsavan.medicaldictionary")
                    .put("app_version", "1.0.0")
                    .toString()
                    .toByteArray(Charsets.UTF_8)
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
                // Stops before waiting for the status line if the caller was cancelled while the
                // body was being written.
                ensureActive()
                val status = connection.responseCode
                // Redirects are refused rather than followed, since instanceFollowRedirects is
                // off.
                if (status in 300..399) {
                    throw ActivationException(
                        UiError(
                            "The activation service redirected the request. Try again later.",
                            "unexpected_redirect",
                            statusCode = status
                        )
                    )
                }
                // For error statuses errorStream may be null; the body then stays empty and the
                // parse below fails, which is reported as invalid_response.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val responseBytes = ByteArrayOutputStream()
                stream?.use { input ->
                    val buffer = ByteArray(4096)
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The limit is checked before appending: with 30,000 bytes stored and a
                        // 4,096-byte read, 34,096 exceeds 32,768 and the read is aborted.
                        if (responseBytes.size() + read > MAX_RESPONSE_BYTES) {
                            throw ActivationException(
                                UiError(
                                    "The activation service returned an oversized response.",
                                    "invalid_response",
                                    statusCode = status
                                )
                            )
                        }
                        responseBytes.write(buffer, 0, read)
                    }
                }
                val parsed = try {
                    // A REPORT decoder makes invalid UTF-8 throw instead of being replaced
                    // silently, so corrupt bodies count as unreadable.
                    val decoder = Charsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                    parseResponse(
                        decoder.decode(ByteBuffer.wrap(responseBytes.toByteArray())).toString()
                    )
                } catch (error: Exception) {
                    // Cancellation must not be turned into an ActivationException, or the
                    // coroutine would not stop.
                    if (error is CancellationException) throw error
                    throw ActivationException(
                        UiError(
                            "The activation service returned an unreadable response. Try again later.",
                            "invalid_response",
                            statusCode = status
                        ),
                        error
                    )
                }
                // Success needs status exactly 200, ok set to true and a non-null receipt; any
                // other 2xx status falls through to the error below.
                if (status == 200 && parsed.ok == true && parsed.receipt != null) {
                    val receipt = parsed.receipt
                    try {
                        ReceiptVerifier().verify(receipt, deviceId)
                        return@async receipt
                    } catch (error: ReceiptValidationException) {
                        throw ActivationException(
                            UiError(
                                "The activation response could not be verified. Contact Acme Software.",
                                "invalid_receipt",
                                parsed.supportId?.take(200),
                                status
                            ),
                            error
                        )
                    }
                }
                // A blank or missing error text falls back to statusMessage, so a 409 with an
                // empty body reads as the already-assigned message with code activation_failed.
                // Server strings are truncated to bound their size in the UI.
                throw ActivationException(
                    UiError(
                        message = parsed.error?.takeIf { it.isNotBlank() }?.take(600) ?: statusMessage(status),
                        code = parsed.code?.take(100) ?: "activation_failed",
                        supportId = parsed.supportId?.take(200),
                        statusCode = status
                    )
                )
            }
            try {
                // This 12-second limit covers the whole exchange, not each socket operation. On
                // timeout withTimeoutOrNull yields null, which becomes the timeout error.
                withTimeoutOrNull(TIMEOUT_MILLIS.toLong()) { request.await() }
                    ?: throw ActivationException(
                        UiError(
                            "The activation request timed out. Retry with the same product key on this device.",
                            "timeout"
                        )
                    )
            } catch (error: CancellationException) {
                throw error
            } catch (error: ActivationException) {
                throw error
            } catch (error: IOException) {
                throw ActivationException(
                    UiError(
                        "The activation service could not be reached. Check your connection and try again.",
                        "network_error"
                    ),
                    error
                )
            } finally {
                // Disconnecting unblocks any blocking read on the IO thread, and cancelling the
                // job lets supervisorScope return, since it waits for all its children to finish.
                connection.disconnect()
                request.cancel()
            }
        }
    }

    /**
     * Every field is nullable because the server may omit any key or send an explicit null.
     */
    private data class Response(
        val ok: Boolean?,
        val receipt: String?,
        val code: String?,
        val error: String?,
        val supportId: String?
    )

    @Throws(IOException::class)
    private fun parseResponse(json: String): Response {
        val fields = LinkedHashMap<String, String?>()
        val seenFields = LinkedHashSet<String>()
        var ok: Boolean? = null
        JsonReader(StringReader(json)).use { reader ->
            reader.isLenient = false
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // Rejecting repeated names stops a later copy of a field from silently overriding
                // an earlier one.
                check(seenFields.add(name)) { "Duplicate response field." }
                when (name) {
                    "ok" -> {
                        check(reader.peek() == JsonToken.BOOLEAN)
                        ok = reader.nextBoolean()
                    }
                    "receipt", "code", "error", "support_id" -> {
                        fields[name] = when (reader.peek()) {
                            JsonToken.NULL -> {
                                reader.nextNull()
                                null
                            }
                            JsonToken.STRING -> reader.nextString()
                            else -> error("Invalid response field type.")
                        }
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            check(reader.peek() == JsonToken.END_DOCUMENT)
        }
        return Response(ok, fields["receipt"], fields["code"], fields["error"], fields["support_id"])
    }

    /**
     * Maps HTTP statuses to user-facing text when the server supplies no message; unlisted
     * statuses get the generic text.
     */
    private fun statusMessage(status: Int): String = when (status) {
        403 -> "This product key is disabled. Contact Acme Software."
        409 -> "This product key is already assigned to another device."
        429 -> "Too many activation attempts. Wait before trying again."
        422 -> "Check your product key and try again."
        in 500..599 -> "The activation service is temporarily unavailable. Try again later."
        else -> "Activation was not completed. Contact Acme Software if this continues."
    }

    companion object {
        private const val ACTIVATION_ENDPOINT = "https://activation.vendor.example/activate.php"
        private const val TIMEOUT_MILLIS = 12_000
        private const val MAX_RESPONSE_BYTES = 32 * 1_024
        /**
         * Thirty-two uppercase letters and digits with I, O, 0 and 1 left out.
         */
        private const val KEY_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        @Throws(ActivationException::class)
        fun normalizeProductKey(input: String): String {
            // The raw length is bounded before filtering, so oversized input is rejected without
            // building a large string.
            if (input.length > 256) {
                throw ActivationException(UiError("The product key is too long.", "invalid_key"))
            }
            val normalized = buildString {
                input.forEach { character ->
                    if (character != '-' && !character.isWhitespace() && character != '\u0085') {
                        append(character)
                    }
                }
            }.uppercase()
            if (normalized.length != 25 || !normalized.all { it in KEY_ALPHABET }) {
                throw ActivationException(
                    UiError("Enter the 25-character product key supplied by Acme Software.", "invalid_key")
                )
            }
            // Regrouping into five blocks of five gives the 29-character hyphenated form sent to
            // the server.
            return normalized.chunked(5).joinToString("-")
        }
    }
}
