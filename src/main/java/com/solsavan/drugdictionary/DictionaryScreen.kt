/*
 * Lays out the dictionary screen as a split desktop view or a single stacked pane, depending on
 * window size and font scale. In the split view the search pane sits above a row with results and
 * evidence side by side. Otherwise only the pane named by state.pane is shown, under a back
 * button. Both that button and system back call viewModel.goBack. Header and footer are hidden
 * while the keyboard is visible.
 */
package com.solsavan.drugdictionary

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DictionaryScreen(state: DictionaryUiState, viewModel: AppViewModel, modifier: Modifier = Modifier) {
    // Back is intercepted only away from SEARCH, so on the search pane the system handles it.
    BackHandler(enabled = state.pane != DictionaryPane.SEARCH, onBack = viewModel::goBack)
    val imeVisible = WindowInsets.isImeVisible
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Side-by-side panes only on large windows without heavy font scaling
        val wide = maxWidth >= 840.dp && maxHeight >= 600.dp
        // For example, a 900dp by 700dp window at font scale 1.3 splits, but at 1.6 it stacks
        // although wide.
        val desktopSplit = wide && LocalDensity.current.fontScale <= 1.5f
        // Independent of width, so a 500dp-tall window is condensed even when the split applies.
        val condensed = maxHeight < 520.dp || LocalDensity.current.fontScale > 1.6f
        Column(Modifier.fillMaxSize().padding(horizontal = if (desktopSplit) 28.dp else 16.dp, vertical = 0.dp)) {
            if (!imeVisible) BrandHeader(condensed, { viewModel.showLibraryInformation(true) })
            Spacer(Modifier.height(if (imeVisible) 4.dp else 12.dp))
            if (desktopSplit) {
                SearchPane(state, viewModel, Modifier.fillMaxWidth(), true)
                Spacer(Modifier.height(14.dp)); HorizontalDivider(color = AtelierColors.line)
                // weight(1f) lets the row fill the height left between the divider and the footer.
                Row(Modifier.weight(1f).fillMaxWidth().padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    ResultsPane(state, viewModel, Modifier.weight(0.46f).fillMaxHeight())
                    VerticalDivider(color = AtelierColors.line); EvidenceDetail(state, viewModel, Modifier.weight(0.54f).fillMaxHeight())
                }
            } else {
                if (state.pane != DictionaryPane.SEARCH) TextButton(onClick = viewModel::goBack) {
                    // The SEARCH arm keeps the when exhaustive, though the guard above means it is
                    // never shown.
                    Text(when (state.pane) { DictionaryPane.RESULTS, DictionaryPane.SEARCH -> "‹ Search"; DictionaryPane.EVIDENCE -> "‹ Results"; DictionaryPane.SOURCE_CONTEXT -> "‹ Evidence" })
                }
                val mod = Modifier.weight(1f).fillMaxWidth()
                // EVIDENCE and SOURCE_CONTEXT share EvidenceDetail and differ only in the back
                // label.
                when (state.pane) { DictionaryPane.RESULTS -> ResultsPane(state, viewModel, mod); DictionaryPane.SEARCH -> SearchPane(state, viewModel, mod); DictionaryPane.EVIDENCE, DictionaryPane.SOURCE_CONTEXT -> EvidenceDetail(state, viewModel, mod) }
            }
            if (!imeVisible) DictionaryFooter(condensed)
        }
    }
}
