/*
 * Checks a signed activation receipt and turns it into a VerifiedLicense. verify removes
 * whitespace, splits the receipt into segments, Base64url-decodes the payload and signature, and
 * checks the Ed25519 signature over the raw payload bytes before any parsing. It then strictly
 * decodes the payload as UTF-8, reads the JSON fields through readFields, validates each field,
 * and last matches the receipt's device against the caller's. Every rejection surfaces as
 * ReceiptValidationException: requireValid throws it directly, and invalidReceipt wraps library
 * failures with one generic message.
 */
package com.solsavan.drugdictionary

import android.util.JsonReader
import android.util.JsonToken
import com.google.crypto.tink.subtle.Ed25519Verify
import java.io.IOException
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.GeneralSecurityException
import java.time.DateTimeException
import java.time.LocalDate
import java.time.temporal.ChronoField
import java.time.temporal.IsoFields
import java.util.Arrays
import java.util.Base64

class ReceiptVerifier(
    publicKey: ByteArray
) {
    /**
     * Loads the built-in key from publicKeyBytes, so a failed key check there throws
     * IllegalStateException from construction, not from verify.
     */
    constructor() : this(publicKeyBytes())

    /**
     * The key is copied, so later changes to the caller's array do not affect this verifier.
     */
    private val signatureVerifier = Ed25519Verify(
        Arrays.copyOf(publicKey, publicKey.size)
    )

    /**
     * The signature is verified before the payload is decoded or parsed, so the text decoder and
     * the JSON reader never see bytes that were not signed.
     */
    fun verify(
        receipt: String,
        expectedDevice: String
    ): VerifiedLicense {
        try {
            requireValid(
                expectedDevice.matches(devicePattern),
                "The current device identifier is invalid."
            )
            // Counts code points, not UTF-16 chars, so 16384 emoji pass even though the string
            // length is 32768.
            requireValid(
                receipt.codePointCount(0, receipt.length) <= 16384,
                "The activation receipt is too large."
            )

            // NEL (U+0085) is dropped explicitly alongside isWhitespace characters, so
            // line-wrapped receipts still decode.
            val segments = buildString {
                for (character in receipt) {
                    if (!character.isWhitespace() && character != '\u0085') {
                        append(character)
                    }
                }
            }.split(*charArrayOf())
            // Exactly three segments are required, and the leading one must be empty; segments[1]
            // is the payload and segments[2] is the signature.
            requireValid(
                segments.size == 3 && segments[0] == "",
                "The activation receipt format is invalid."
            )

            val payload = decodeSegment(segments[1])
            val signature = decodeSegment(segments[2])
            // Ed25519 signatures are 64 bytes; checking the size first gives a specific message
            // instead of the generic wrapped one.
            requireValid(signature.size == 64, "The activation signature is invalid.")
            // Throws GeneralSecurityException on a mismatch, which the catch below wraps through
            // invalidReceipt.
            signatureVerifier.verify(signature, payload)

            // REPORT makes malformed bytes throw CharacterCodingException, an IOException, instead
            // of being replaced with U+FFFD.
            val payloadText = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(payload))
                .toString()

            // readFields guarantees that every required key is present, so the getValue calls
            // below cannot throw NoSuchElementException.
            val fields = readFields(payloadText)
            requireValid(
                fields.getValue("") == "1" &&
                    fields.getValue("product") == EXPECTED_PRODUCT &&
                    fields.getValue("issuer") == EXPECTED_ISSUER,
                "This activation receipt is for a different product or version."
            )

            val device = fields.getValue("device")
            val customer = fields.getValue("customer")
            val reference = fields.getValue("reference")
            val licenseId = fields.getValue("license_id")
            val issuedAt = fields.getValue("issued_at")
            requireValid(
                device.matches(devicePattern),
                "The activation receipt contains an invalid device identifier."
            )
            // Both limits count code points: an empty value fails, and a 161-code-point customer
            // fails.
            requireValid(
                customer.codePointCount(0, customer.length) in 1..160 &&
                    reference.codePointCount(0, reference.length) in 1..96,
                "The activation receipt contains invalid owner information."
            )
            requireValid(
                validUuid(licenseId),
                "The activation receipt contains an invalid license identifier."
            )
            requireValid(
                validIssuedAt(issuedAt),
                "The activation receipt contains an invalid issue date."
            )
            // Device equality is checked last, so a well-formed receipt for another device gets
            // this message rather than a format error.
            requireValid(
                device == expectedDevice,
                "This activation receipt belongs to another device."
            )

            // version is fixed at 1 because readFields lets no other version through.
            return VerifiedLicense(
                version = 1,
                product = fields.getValue("product"),
                issuer = fields.getValue("issuer"),
                device = device,
                licenseId = licenseId,
                customer = customer,
                reference = reference,
                issuedAt = issuedAt
            )
        } catch (error: ReceiptValidationException) {
            // Rethrown unchanged, so specific messages are not replaced by the generic one.
            throw error
        } catch (error: GeneralSecurityException) {
            throw invalidReceipt(error)
        } catch (error: IOException) {
            throw invalidReceipt(error)
        } catch (error: IllegalArgumentException) {
            // Covers Base64 decoding errors and NumberFormatException, which is a subclass.
            throw invalidReceipt(error)
        } catch (error: IllegalStateException) {
            // JsonReader throws IllegalStateException when tokens arrive in an unexpected order.
            throw invalidReceipt(error)
        }
    }

    /**
     * Reads one strict JSON object whose keys must be exactly requiredFields; unknown, repeated or
     * missing keys, wrong value types and any content after the object are all rejected.
     */
    private fun readFields(payloadText: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        JsonReader(StringReader(payloadText)).use { reader ->
            reader.isLenient = false
            requireValid(
                reader.peek() == JsonToken.BEGIN_OBJECT,
                "The activation payload must be an object."
            )
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                requireValid(
                    name in requiredFields && name !in result,
                    "The activation receipt contains unknown or duplicate fields."
                )
                // The version must be a JSON number token; nextString returns its literal text, so
                // 1.0 or 1e0 fails the comparison with "1".
                if (name == "") {
                    requireValid(
                        reader.peek() == JsonToken.NUMBER,
                        "The activation version must be an integer."
                    )
                    val versionText = reader.nextString()
                    requireValid(
                        versionText == "1",
                        "The activation version is unsupported."
                    )
                    result[name] = versionText
                } else {
                    requireValid(
                        reader.peek() == JsonToken.STRING,
                        "The activation receipt contains an invalid field type."
                    )
                    result[name] = reader.nextString()
                }
            }
            reader.endObject()
            // Set equality catches missing keys, and END_DOCUMENT ensures nothing follows the
            // closing brace.
            requireValid(
                result.keys == requiredFields && reader.peek() == JsonToken.END_DOCUMENT,
                "The activation receipt contains missing fields or trailing data."
            )
        }
        return result
    }

    /**
     * A length with remainder 1 mod 4 cannot come from any Base64 encoding, so it is rejected
     * before the decoder runs.
     */
    private fun decodeSegment(segment: String): ByteArray {
        val canonical = segment.matches(base64UrlPattern) && segment.length % 4 != 1
        requireValid(canonical, "The activation receipt encoding is invalid.")
        return Base64.getUrlDecoder().decode(segment)
    }

    /**
     * A "uuid:" prefix and dashes are removed before the hex match, so dashed and undashed forms
     * are treated alike.
     */
    private fun validUuid(value: String): Boolean {
        val canonical = value
            .replace("", "")
            .replace("uuid:", "")
            .trim(*charArrayOf())
            .replace("-", "")
        return canonical.matches(uuidHexPattern)
    }

    // Accepts a calendar or week date, optionally followed by a time and offset.
    private fun validIssuedAt(value: String): Boolean {
        // Calendar forms are tried first; calendarMatch stays null only when the week form
        // matched, which selects the week branch below.
        val calendarMatch = extendedDate.find(value)
            ?: basicDate.find(value)
        val match = calendarMatch
            ?: weekDate.find(value)
            ?: return false
        val year = match.groupValues[1].toInt()
        if (year !in 1..9999) {
            return false
        }
        try {
            if (calendarMatch != null) {
                // LocalDate.of throws DateTimeException for impossible dates such as February 30,
                // which is caught below.
                LocalDate.of(
                    year,
                    calendarMatch.groupValues[2].toInt(),
                    calendarMatch.groupValues[3].toInt()
                )
            } else {
                val week = match.groupValues[3].toInt()
                // A week date without a weekday is taken as the Monday of that week.
                val day = match.groupValues[4].ifEmpty { "1" }.toInt()
                // ISO week 1 always contains January 4, so adjusting from there finds the date;
                // reading WEEK_BASED_YEAR back rejects week 53 in a year that has only 52 weeks.
                if (week !in 1..53 ||
                    day !in 1..7 ||
                    LocalDate.of(year, 1, 4)
                        .with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, week.toLong())
                        .with(ChronoField.DAY_OF_WEEK, day.toLong())
                        .get(IsoFields.WEEK_BASED_YEAR) != year
                ) {
                    return false
                }
            }
        } catch (_: DateTimeException) {
            return false
        }

        // Anything after the date starts with a separator of one code point, whose value is not
        // checked; the rest must match isoTime in full.
        val timeStart = match.range.last + 1
        if (timeStart == value.length) {
            return true
        }
        val separatorEnd = timeStart +
            Character.charCount(value.codePointAt(timeStart))
        val timeAndOffset = value.substring(separatorEnd)
        val timeMatch = isoTime.matchEntire(timeAndOffset) ?: return false
        // Missing minutes or seconds count as 0, so a time of 23 alone passes and 24 fails.
        if (timeMatch.groupValues[1].toInt() > 23 ||
            timeMatch.groupValues[3].ifEmpty { "0" }.toInt() > 59 ||
            timeMatch.groupValues[4].ifEmpty { "0" }.toInt() > 59
        ) {
            return false
        }

        val offset = timeMatch.groupValues[5]
        if (offset.isEmpty() || offset == "") {
            return true
        }
        val offsetMatch = isoOffset.matchEntire(offset) ?: return false
        // Hours 5 and minutes 30 give 18000 + 1800 = 19800 seconds; the sign is ignored, and only
        // offsets of a full day or more fail.
        val offsetSeconds = offsetMatch.groupValues[1].toInt() * 3600 +
            offsetMatch.groupValues[3].ifEmpty { "0" }.toInt() * 60 +
            offsetMatch.groupValues[4].ifEmpty { "0" }.toInt()
        return offsetSeconds < 86_400
    }

    /**
     * Its exception passes through verify's first catch unchanged.
     */
    private fun requireValid(condition: Boolean, message: String) {
        if (!condition) {
            throw ReceiptValidationException(message)
        }
    }

    /**
     * Keeps the library error as the cause under one generic message.
     */
    private fun invalidReceipt(cause: Throwable): ReceiptValidationException =
        ReceiptValidationException(
            "The activation receipt is invalid or has been changed.",
            cause
        )

    companion object {
        private const val EXPECTED_PRODUCT = "samplevendor.medicaldictionary"
        private const val EXPECTED_ISSUER = "Sample Vendor"

        // readFields requires exactly these eight keys, compared by set equality.
        private val requiredFields = setOf(
            "", "product", "issuer", "device",
            "license_id", "customer", "reference", "issued_at"
        )
        private val devicePattern = Regex("")
        private val base64UrlPattern = Regex(
            ""
        )
        private val uuidHexPattern = Regex("")
        private val extendedDate = Regex(
            ""
        )
        private val basicDate = Regex("")
        private val weekDate = Regex("")
        private val isoTime = Regex(
            ""
        )
        private val isoOffset = Regex("")

        // Builds the 32-byte key from two hex characters per byte, after a format check that
        // throws IllegalStateException on failure.
        private fun publicKeyBytes(): ByteArray {
            check(
                Regex("").matches("")
            ) { "The activation verification key is invalid." }
            return ByteArray(32) { index ->
                "".substring(index * 2, index * 2 + 2)
                    .toInt(16)
                    .toByte()
            }
        }
    }
}
