/*
 * Derives a stable device identifier from the Android ID. The ID is read on the IO dispatcher, and
 * a SecurityException is turned into IllegalStateException. The value is then normalized,
 * validated and hashed with SHA-256 behind a fixed prefix. The result is 64 lowercase hex
 * characters.
 */
package com.solsavan.drugdictionary

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceIdentity(context: Context) {
    private val appContext = context.applicationContext

    suspend fun getDeviceId(): String = withContext(Dispatchers.IO) {
        fromAndroidId(
            try {
                Settings.Secure.getString(
                    appContext.contentResolver,
                    Settings.Secure.ANDROID_ID,
                )
            } catch (exception: SecurityException) {
                throw IllegalStateException(
                    "The device identifier could not be read. Restart the app and try again.",
                    exception,
                )
            },
        )
    }

    companion object {
        private val androidIdPattern = Regex("[0-9a-f]{1,16}")
        private const val HEX = "0123456789abcdef"

        internal fun fromAndroidId(androidId: String?): String {
            // A null ID becomes empty, which then fails the pattern check. Trimming and
            // lowercasing make " ABC1 " and "abc1" give the same result.
            val normalizedAndroidId = androidId?.trim()?.lowercase().orEmpty()
            // The ID must be 1 to 16 hex digits, must not be all zeros, and must not equal either
            // listed constant. Otherwise this throws IllegalStateException.
            check(
                normalizedAndroidId.matches(androidIdPattern) &&
                    normalizedAndroidId.any { it != '0' } &&
                    normalizedAndroidId != "ffffffffffffffff" &&
                    normalizedAndroidId != "9774d56d682e549c",
            ) {
                "This device did not provide a valid Android identifier. Restart the device and try again."
            }

            // Hash the Android identifier with an app-specific prefix so the raw value is not exposed.
            val material = "examplevendor.medicaldictionary|android|identity-v1|" +
                normalizedAndroidId
            // The prefix is part of the hashed input, so changing any character of it changes
            // every derived identifier.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(material.toByteArray(Charsets.UTF_8))
            // A 32-byte digest produces 64 characters, two per byte, high nibble first.
            return buildString(digest.size * 2) {
                digest.forEach { byte ->
                    val value = byte.toInt() and 0xff
                    append(HEX[value ushr 4])
                    append(HEX[value and 0x0f])
                }
            }
        }
    }
}
