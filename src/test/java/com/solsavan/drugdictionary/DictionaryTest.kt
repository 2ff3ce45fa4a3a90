/*
 * Drives the dictionary screens through the UI with the sample library prepared behind a licence.
 * The 4000dp-tall screen lets long lists lay out more of their items, so most nodes are found
 * without scrolling. click waits for its text before acting. startedIntent reads what the app
 * launched from Robolectric's shadow Application. The tests cover joint search, an entry's
 * sections and paging, a group's evidence with copy, share and label links, back navigation one
 * step at a time, and the about pages.
 */
package com.solsavan.drugdictionary

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h4000dp")
class DictionaryTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Waits first because results arrive asynchronously, and clicking a node that does not exist
     * yet would fail at once.
     */
    private fun click(text: String) {
        compose.waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Sends a back press through the activity's OnBackPressedDispatcher, as the device's back
     * button does, so the app's registered back handlers run.
     */
    private fun ActivityScenario<MainActivity>.systemBack() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Types into the search field and opens the entry whose text appears in the results.
     */
    private fun searchAndOpen(query: String, entry: String) {
        compose.onNode(hasSetTextAction()).performTextInput(query)
        click(entry)
    }

    /**
     * One query lists medicines and diseases together. Hiding the matches shows a hint, and Clear
     * empties the field. The word bronchial finds a disease through an alias and shows the name it
     * matched. An unknown word gives the empty-result message.
     */
    @Test fun searchListsMedicinesAndDiseasesTogether() {
        compose.openDictionary()
        compose.waitForText("Enter a medicine or disease name. Both are searched together.")
        compose.onNode(hasSetTextAction()).performTextInput("simva")
        compose.waitForText("2 matches on this page")
        compose.onNodeWithText("simvastatin").assertExists()
        compose.onNodeWithText("Medicine · 20 mg · Oral Tablet").assertExists()
        click("Hide matches")
        compose.waitForText("Matches are hidden. Select Show matches to choose another entry.")
        click("Clear")
        compose.onNode(hasSetTextAction()).performTextInput("bronchial")
        compose.waitForText("Disease · ICD-10: J45")
        compose.onNodeWithText("Matched: bronchial asthma").assertExists()
        click("Clear")
        compose.onNode(hasSetTextAction()).performTextInput("zzz")
        compose.waitForText("No matching medicines or diseases were found. Try another spelling or ingredient name.")
    }

    /**
     * Opens a product, checks the matched name and the record and group counts, opens its
     * formulation view, then visits each section in turn, ending with paging and copying the label
     * instructions.
     */
    @Test fun anEntryShowsItsFormulationAndGroupsInEachSection() {
        compose.openDictionary()
        searchAndOpen("simva", "simvastatin 20 MG Oral Tablet")
        compose.waitForText("Matched name: simvastatin 20mg tablet")
        compose.waitForText("2 source records · 2 source label/version groups")
        compose.onNodeWithText("amiodarone").assertExists()
        click("Indexed names and formulation")
        compose.waitForText("INDEXED NAMES")
        compose.onNodeWithText("RESOLVED INGREDIENTS").assertExists()
        compose.onNodeWithText("Sample mapping: the whole product matched by ingredient and strength.").assertExists()
        click("Diseases")
        compose.waitForText("liver disease")
        click("Drug classes")
        compose.waitForText("Strong CYP3A4 inhibitors")
        click("Label instructions")
        compose.waitForText("Simvastatin sample label")
        // The groups list scrolls by index, so the footer with the page range is brought into view
        // before its Next is used.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("1–30 · page 1"))
        // The indexed names have a Next of their own, above the groups'.
        compose.onAllNodesWithText("Next").onLast().performClick()
        // Page 2 holds items 31 and 32, which matches the repository's 32 instructions paged 30 at
        // a time.
        compose.waitForText("31–32 · page 2")
        click("Copy results page")
        compose.waitForText("Copied")
        // The copied page begins with the app name, the entry and the section title, then the page
        // number of what is shown.
        assertTrue(clipboard().startsWith("Drug Dictionary · simvastatin 20 MG Oral Tablet · Label instructions\nResults page 2;"))
    }

    /**
     * Opens the clarithromycin group, uses the first record's copy, share and label actions, opens
     * its source details, then returns and switches to the other record by its header.
     */
    @Test fun aGroupOpensItsSourceEvidenceAndDetails() {
        compose.openDictionary()
        searchAndOpen("simva", "simvastatin 20 MG Oral Tablet")
        click("clarithromycin")
        compose.waitForText("Sample passage: simvastatin 20 mg tablets are not to be taken with clarithromycin.")
        click("Copy source")
        assertTrue("Record: MEDICINES:2" in clipboard())
        click("Share source")
        // Share goes out as a chooser intent, so the person picks the receiving app.
        assertEquals(Intent.ACTION_CHOOSER, startedIntent().action)
        click("Official label")
        // Official label starts an intent whose data is that record's label link.
        assertEquals("https://labels.example/sample-set-2", startedIntent().dataString)
        click("View source details")
        compose.waitForText("Sample mapping: the whole product matched by ingredient and strength.")
        compose.onNodeWithText("MED-RT ASSOCIATION IDENTITY").assertExists()
        compose.onNodeWithText("clarithromycin · SAMPLE: CLARI").assertExists()
        // Returning from the details leaves the group's records on screen, so their headers can be
        // clicked next.
        click("Return to list")
        click("Simvastatin 20 mg sample label · 2026-01-05 · version 7 · record 2")
        click("Simvastatin sample label · 2025-11-02 · version 4 · record 1")
        compose.waitForText("Sample passage: simvastatin is not to be taken with clarithromycin.")
    }

    /**
     * Each back press undoes one level: from source details to the results, then to the entry. ‹
     * Search then returns to the search with its earlier matches still listed.
     */
    @Test fun backReturnsStepByStep() {
        val scenario = compose.openDictionary()
        searchAndOpen("simva", "simvastatin 20 MG Oral Tablet")
        click("clarithromycin")
        click("View source details")
        compose.waitForText("Source details")
        scenario.systemBack()
        compose.waitForText("‹ Results")
        scenario.systemBack()
        compose.waitForText("‹ Search")
        click("‹ Search")
        compose.waitForText("2 matches on this page")
        compose.onNodeWithText("simvastatin").assertExists()
    }

    /**
     * The i button leads to library details with counts and the vendor contacts from BuildConfig.
     * The privacy link opens a page under the vendor site. A back press from the licence details
     * reaches the search screen.
     */
    @Test fun aboutShowsTheLibraryAndLicence() {
        val scenario = compose.openDictionary()
        click("i")
        click("Library details")
        compose.waitForText("Medicine entries: 7")
        compose.onNodeWithText("LIBRARY VERSION").assertExists()
        compose.onNodeWithText("Email: support@app.vendor.example\nWebsite: https://app.vendor.example").assertExists()
        click("Open privacy policy")
        assertEquals("https://app.vendor.example/privacy.php", startedIntent().dataString)
        click("Licence details")
        compose.waitForText("Sample Clinic")
        scenario.systemBack()
        compose.waitForText("Search drugs or diseases")
    }

    /**
     * Takes the next activity the app asked to start from Robolectric's queue, so each call sees
     * the following intent and not the same one again.
     */
    private fun startedIntent(): Intent = shadowOf(context as Application).nextStartedActivity
}
