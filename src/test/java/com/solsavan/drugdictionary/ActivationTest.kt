/*
 * Drives the activation screen end to end under Robolectric. Each test starts MainActivity through
 * launchApp, which also starts the local licence server. It then waits for the screen's text and
 * acts on the Compose tree. The cases are a key refused for its form, a well-formed key that the
 * server refuses, copying the installation identifier, and a stored receipt that fails
 * verification when the app starts.
 */
package com.solsavan.drugdictionary

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ActivationTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Launches the app, types into the node that accepts text input, and submits. onNode fails if
     * more than one node has a set-text action, so the form must keep a single text field.
     */
    private fun enterKey(key: String) {
        launchApp()
        compose.waitForText("Activate this device")
        compose.onNode(hasSetTextAction()).performTextInput(key)
        compose.onNodeWithText("Activate this device").performClick()
    }

    /**
     * A three-letter key fails the five-group format. The refusal shows the code invalid_key, the
     * same code normalizeProductKey throws for malformed keys.
     */
    @Test fun aShortKeyIsRefusedWithItsCode() {
        enterKey("abc")
        compose.waitForText("Enter the 25-character product key supplied by Acme Software.")
        compose.onNodeWithText("Code: invalid_key").assertExists()
    }

    /**
     * This lowercase key of five groups of five normalises to a key the server's pattern accepts.
     * The server therefore answers unknown_key with a support reference beginning STUB-. The typed
     * key must stay in the field so that Retry can resend it.
     */
    @Test fun aWellFormedKeyReachesTheLicenceServerAndIsRefused() {
        enterKey("abcde-fghjk-lmnpq-rstuv-wxyz2")
        compose.waitForText("is not recognised", substring = true)
        compose.onNodeWithText("Code: unknown_key").assertExists()
        compose.onNodeWithText("Support reference: STUB-", substring = true).assertExists()
        compose.onNode(hasSetTextAction()).assert(hasText("abcde-fghjk-lmnpq-rstuv-wxyz2"))
        compose.onNodeWithText("Retry").assertExists()
    }

    /**
     * The copied text must equal DeviceIdentity's value for the test Android id and be 64
     * lowercase hex digits, which is the form the server's device_id pattern requires.
     */
    @Test fun copiesTheInstallationIdentifier() {
        launchApp()
        compose.waitForText("Copy installation identifier")
        compose.onNodeWithText("Copy installation identifier").performScrollTo().performClick()
        val clip = clipboard()
        assertEquals(DeviceIdentity.fromAndroidId(DEVICE_ANDROID_ID), clip)
        assertTrue(clip.matches(Regex("[0-9a-f]{64}")))
    }

    /**
     * A receipt that does not verify is written where LicenseStore reads it, so read() throws at
     * start. The app must show the re-entry message with the activation form rather than fail.
     */
    @Test fun aStoredReceiptThatDoesNotVerifyAsksForTheKeyAgain() {
        File(context.noBackupFilesDir, AppConfig.LICENSE_FILE_NAME).writeText(".e30.c2ln")
        launchApp()
        compose.waitForText("Your saved activation could not be read. Enter the original product key again.")
        compose.onNodeWithText("Activate this device").assertExists()
    }
}
