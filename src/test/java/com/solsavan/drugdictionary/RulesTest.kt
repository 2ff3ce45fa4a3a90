/*
 * Plain checks of rules the UI tests rely on: product key normalisation, hashing of Android ids,
 * that receipts are verified before they are stored, and turning source JSON into labelled text.
 */
package com.solsavan.drugdictionary

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest {
    /**
     * Spaces, tabs and hyphens separate the groups, and letters are uppercased. A short last
     * group, a 1, which is outside the key alphabet, and a 257-character key all fail with
     * invalid_key.
     */
    @Test fun productKeysAreNormalisedIntoFiveGroups() {
        assertEquals("ABCDE-FGHJK-LMNPQ-RSTUV-WXYZ2", ActivationClient.normalizeProductKey(" abcde fghjk-lmnpq\trstuv-wxyz2 "))
        listOf("ABCDE-FGHJK-LMNPQ-RSTUV-WXYZ", "ABCDE-FGHJK-LMNPQ-RSTUV-WXYZ1", "A".repeat(257)).forEach { key ->
            val error = assertThrows(ActivationException::class.java) { ActivationClient.normalizeProductKey(key) }
            assertEquals("invalid_key", error.failure.code)
        }
    }

    /**
     * Surrounding spaces and letter case leave the 64-character result unchanged. Null, empty,
     * short, non-hex, 17-digit and the listed fixed values throw IllegalStateException.
     */
    @Test fun androidIdsAreCheckedThenHashed() {
        val id = DeviceIdentity.fromAndroidId(DEVICE_ANDROID_ID)
        assertEquals(64, id.length)
        assertEquals(id, DeviceIdentity.fromAndroidId(" ${DEVICE_ANDROID_ID.uppercase()} "))
        listOf(null, "", "0000", "ffffffffffffffff", "9774d56d682e549c", "xyz", "1".repeat(17)).forEach { androidId ->
            assertThrows(IllegalStateException::class.java) { DeviceIdentity.fromAndroidId(androidId) }
        }
    }

    /**
     * activate verifies before it writes, so a receipt that fails leaves no file behind.
     */
    @Test fun aReceiptThatDoesNotVerifyIsNeverStored() {
        val store = LicenseStore(context)
        assertThrows(Exception::class.java) { runBlocking { store.activate(".e30.c2ln", DeviceIdentity.fromAndroidId(DEVICE_ANDROID_ID)) } }
        assertFalse(File(context.noBackupFilesDir, AppConfig.LICENSE_FILE_NAME).exists())
    }

    /**
     * Keys become capitalised labels with underscores turned to spaces. Arrays list numbered
     * items, and null reads as Not specified. Text that does not parse as one whole JSON value is
     * returned unchanged.
     */
    @Test fun sourceJsonReadsAsLabelledLines() {
        assertEquals("Severity: contraindicated\nDose mg:\n  1: 5\n  2: Not specified", readableSourceText("""{"severity":"contraindicated","dose_mg":[5,null]}"""))
        assertEquals("{broken", readableSourceText("{broken"))
        assertEquals("{} trailing", readableSourceText("{} trailing"))
    }
}
