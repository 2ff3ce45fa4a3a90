/*
 * Renders the search half of the dictionary screen from a DictionaryUiState snapshot. It has a
 * query field, a progress bar shown while a search runs, and a scrolling list of status, error,
 * matches and page controls. Beyond scroll position and keyboard handles, the pane keeps no state
 * of its own. Every action goes to the view model through setQuery, searchNow, toggleMatches or
 * searchPage, and the next state snapshot redraws the pane. Each path that ends typing calls
 * finishTyping, which hides the keyboard and drops focus together.
 */
package com.solsavan.drugdictionary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SearchPane(state: DictionaryUiState, viewModel: AppViewModel, modifier: Modifier = Modifier, compact: Boolean = false) {
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Read from the IME insets, this decides whether the status row offers Done or the show/hide
    // toggle.
    val keyboardVisible = WindowInsets.isImeVisible
    val listState = rememberLazyListState()
    // The effect restarts whenever the query or the page offset changes, so a new query or page
    // jumps back to the status row instead of keeping the old scroll position.
    LaunchedEffect(state.query, state.matches.offset) { listState.scrollToItem(0) }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(
            value = state.query,
            onValueChange = viewModel::setQuery,
            label = { Text("Search drugs or diseases") },
            placeholder = { Text("Medicine, ingredient, brand, condition") },
            trailingIcon = {
                if (state.query.isNotEmpty()) TextButton(onClick = { viewModel.setQuery("") }) { Text("Clear") }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { finishTyping(keyboard, focusManager); viewModel.searchNow() }),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The bar sits above the list and does not replace it, so earlier rows stay visible while
        // a search is running.
        if (state.matchesLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Compact mode caps the list at 190 dp. Otherwise weight(1f) gives the list whatever
        // height the Column has left.
        LazyColumn(
            state = listState,
            modifier = (if (compact) Modifier.heightIn(max = 190.dp) else Modifier.weight(1f))
                .fillMaxWidth(),
        ) {
            item(key = "search-status") {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(
                        when {
                            // Branch order matters: a running search shows "Searching…" even when
                            // the query is blank. The count covers only the current page, not all
                            // results.
                            state.matchesLoading -> "Searching…"
                            state.query.isBlank() -> "Search medicines and diseases"
                            else -> "${state.matches.items.size} matches on this page"
                        },
                        color = AtelierColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f).padding(top = 10.dp),
                    )
                    // Done takes priority while the keyboard is open, so the toggle appears only
                    // once the keyboard is closed and there are matches. When neither holds, no
                    // button is shown.
                    when {
                        keyboardVisible -> TextButton(onClick = { finishTyping(keyboard, focusManager) }) { Text("Done") }
                        state.matches.items.isNotEmpty() -> TextButton(onClick = viewModel::toggleMatches) {
                            Text(if (state.showMatches) "Hide matches" else "Show matches")
                        }
                    }
                }
            }
            // The failure row retries by calling searchNow again, with the same state.
            state.matchesError?.let { error -> item(key = "search-error") { InlineFailure(error, viewModel::searchNow) } }
            if (state.showMatches) {
                // The empty message appears only when no search is running and no error is shown,
                // so it neither flashes during loading nor sits beside the failure row.
                if (!state.matchesLoading && state.matchesError == null && state.matches.items.isEmpty()) item(key = "empty-search") {
                    Text(
                        if (state.query.isBlank()) "Enter a medicine or disease name. Both are searched together." else "No matching medicines or diseases were found. Try another spelling or ingredient name.",
                        color = AtelierColors.muted,
                        modifier = Modifier.padding(vertical = 12.dp),
                    )
                }
                // Keys join mode and id, so a medicine and a disease that share an id still get
                // distinct keys. LazyColumn requires every key in the list to be unique.
                items(state.matches.items, key = { "${it.mode}:${it.id}" }) { item -> SearchResultRow(item, state, keyboard, focusManager, viewModel) }
                item(key = "search-pages") { PageNavigation(state.matches, state.matchesLoading, viewModel::searchPage) }
            } else {
                item(key = "hidden-search") {
                    Text("Matches are hidden. Select Show matches to choose another entry.", color = AtelierColors.muted, modifier = Modifier.padding(vertical = 12.dp))
                    // While the keyboard is up, the status row shows Done instead of the toggle,
                    // so this button is the way back to the matches.
                    if (keyboardVisible) TextButton(onClick = viewModel::toggleMatches) { Text("Show matches") }
                }
            }
        }
    }
}

private fun finishTyping(keyboard: SoftwareKeyboardController?, focusManager: FocusManager) {
    // The controller can be null, hence the safe call. Clearing focus also ends editing in the
    // text field.
    keyboard?.hide(); focusManager.clearFocus()
}

/**
 * One match: its name, the indexed name that matched when it differs, and whether it is a medicine
 * with its formulation or a disease with its code. Tapping it ends typing and opens the entry.
 */
@Composable
private fun SearchResultRow(item: NameMatch, state: DictionaryUiState, keyboard: SoftwareKeyboardController?, focusManager: FocusManager, viewModel: AppViewModel) {
    val selected = state.selectedMatch?.let { it.mode == item.mode && it.id == item.id } == true
    val kind = when (item.mode) {
        LookupMode.MEDICINES -> listOfNotNull("Medicine", item.strength, item.doseForm)
        LookupMode.DISEASES -> listOfNotNull("Disease", item.diseaseCode?.let { "${item.diseaseCodeSystem ?: ""}: $it" })
    }.filter(String::isNotBlank).joinToString(" · ")
    Column(
        Modifier.fillMaxWidth()
            .background(if (selected) AtelierColors.selection else Color.Transparent)
            .clickable { finishTyping(keyboard, focusManager); viewModel.selectMatch(item) }
            .padding(vertical = 10.dp),
    ) {
        Text(item.name, style = MaterialTheme.typography.bodyLarge)
        if (item.matchedName != item.name) Text("Matched: ${item.matchedName}", color = AtelierColors.muted, style = MaterialTheme.typography.bodySmall)
        Text(kind, color = AtelierColors.muted, style = MaterialTheme.typography.bodySmall)
    }
    HorizontalDivider(color = AtelierColors.line)
}
