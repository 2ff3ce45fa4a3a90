/*
 * Checks what the app shows right after launch: the activation form with its key field and
 * buttons, and the error screen shown when the device supplies no Android id.
 */
package com.solsavan.drugdictionary

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Besides asserting the three labels, this walks the unmerged semantics tree one level at a
     * time and prints every Text value with line breaks flattened, so a run's output records the
     * screen's wording.
     */
    @Test fun startsOnTheActivationScreen() {
        launchApp()
        compose.waitForText("Activate Drug Dictionary")
        listOf("Product key", "Activate this device", "Copy installation identifier").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // The texts of the first screen, as a person would read them.
        compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                .flatten()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .forEach { println("screen: " + it.text.replace("\n", " ")) }
        }
    }

    /**
     * launchApp(null) stores no ANDROID_ID. fromAndroidId throws for null, and the app reports
     * that with a Try again action instead of the form.
     */
    @Test fun withoutAnAndroidIdOffersToTryAgain() {
        launchApp(androidId = null)
        compose.waitForText("The device identifier is unavailable.")
        compose.onNodeWithText("Try again").assertExists()
        compose.onNodeWithText("This device did not provide a valid Android identifier. Restart the device and try again.").assertExists()
    }
}
