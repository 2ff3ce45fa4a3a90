/*
 * Tests how AppViewModel drops work made stale by later input. Each test opens the dictionary with
 * the sample library and drives the view model directly. It reads the state only after settle has
 * let the posted work finish.
 */
package com.solsavan.drugdictionary

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppViewModelTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Waits until matches, groups and evidence have all stopped loading, then returns the
     * dictionary state. waitOnMain advances the main looper's clock meanwhile, so debounced
     * searches come due.
     */
    private fun AppViewModel.settle(): DictionaryUiState {
        compose.waitOnMain { state.value.dictionary.let { !it.matchesLoading && !it.groupsLoading && !it.evidenceLoading } }
        return state.value.dictionary
    }

    /**
     * Two searches and then two section changes follow each other without waiting. Only the last
     * of each may land, so a late result from simva or from DISEASES would fail the list
     * comparisons.
     */
    @Test fun supersededSearchesAndSectionsAreDropped() {
        val viewModel = compose.openDictionary().viewModel()
        viewModel.setQuery("simva")
        viewModel.searchNow()
        viewModel.setQuery("asthma")
        viewModel.searchNow()
        assertEquals(listOf("asthma"), viewModel.settle().matches.items.map { it.name })

        viewModel.setQuery("simvastatin")
        viewModel.selectMatch(viewModel.settle().matches.items.first())
        viewModel.selectSection(EvidenceSection.DISEASES)
        viewModel.selectSection(EvidenceSection.CLASSES)
        assertEquals(listOf("Strong CYP3A4 inhibitors"), viewModel.settle().groups.items.map { it.title })
    }

    /**
     * A copy of the asthma match with its mode changed to MEDICINES is not a current result, so
     * selecting it leaves nothing selected. The real disease match keeps the DISEASES section even
     * when MEDICINES is asked for. Three back steps end on the search pane with matches shown.
     */
    @Test fun staleMatchesAreIgnoredAndDiseasesKeepTheirSection() {
        val viewModel = compose.openDictionary().viewModel()
        viewModel.setQuery("asthma")
        val asthma = viewModel.settle().matches.items.single()
        viewModel.selectMatch(asthma.copy(mode = LookupMode.MEDICINES))
        assertNull(viewModel.state.value.dictionary.selectedMatch)

        viewModel.selectMatch(asthma)
        viewModel.selectSection(EvidenceSection.MEDICINES)
        val opened = viewModel.settle()
        assertEquals(EvidenceSection.DISEASES, opened.section)
        assertEquals(listOf("ibuprofen"), opened.groups.items.map { it.title })
        repeat(3) { viewModel.goBack() }
        assertEquals(DictionaryPane.SEARCH to true, viewModel.state.value.dictionary.let { it.pane to it.showMatches })
    }
}
