/*
 * Shows the selected lookup entry and its recorded result groups, or a prompt when nothing is
 * selected. Everything is read from one DictionaryUiState snapshot. User actions such as section
 * choice, alias and group paging, retry and group selection are passed to AppViewModel rather than
 * changing state here. A single LazyColumn holds a header item (entry fields, expandable indexed
 * names, medicine section tabs and the copy tool), then one row per result group, then the paging
 * controls. Only two local flags live here, and each is keyed with remember so it resets when its
 * inputs change.
 */
package com.solsavan.drugdictionary

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun ResultsPane(state: DictionaryUiState, viewModel: AppViewModel, modifier: Modifier = Modifier) {
    val selected = state.selectedMatch
    val context = LocalContext.current
    // Collapsed again whenever another entry is selected.
    val detailsExpanded = remember(selected?.mode, selected?.id) { mutableStateOf(false) }
    // Keyed on groups and section, so the "Copied" label goes back to "Copy results page" once
    // either is no longer equal to its previous value, for example after paging to a new group
    // page or switching tabs.
    val resultsCopied = remember(state.groups, state.section) { mutableStateOf(false) }
    // Returning early means the code below treats selected as non-null through a smart cast.
    if (selected == null) {
        Box(modifier.padding(20.dp), contentAlignment = Alignment.TopStart) {
            Text("Choose an indexed name to see its recorded restrictions.", color = AtelierColors.muted)
        }
        return
    }
    LazyColumn(modifier) {
        item {
            Text(selected.name, style = MaterialTheme.typography.headlineLarge, modifier = Modifier.padding(top = 12.dp))
            Text("Matched name: ${selected.matchedName}", color = AtelierColors.muted)
            InfoField("STRENGTH", selected.strength)
            InfoField("DOSE FORM", selected.doseForm)
            if (selected.mode == LookupMode.DISEASES) {
                // A null system or code prints as empty text, so an entry missing both shows just
                // ": ".
                InfoField("DISEASE CODE", "${selected.diseaseCodeSystem ?: ""}: ${selected.diseaseCode ?: ""}")
            }
            TextButton(onClick = { detailsExpanded.value = !detailsExpanded.value }) {
                Text(if (detailsExpanded.value) "Hide indexed names and formulation" else "Indexed names and formulation")
            }
            if (detailsExpanded.value) {
                val details = state.details
                // A null details shows loading text instead of empty sections, so an expanded
                // panel is never blank.
                if (details == null) {
                    Text("Loading indexed names and formulation…", color = AtelierColors.muted)
                } else {
                    AtelierLabel("INDEXED NAMES")
                    details.aliases.items.forEach { alias -> Text(alias, style = MaterialTheme.typography.bodyMedium) }
                    // The loading flag is fixed at false here, while group paging below passes
                    // groupsLoading.
                    PageNavigation(details.aliases, false, viewModel::loadAliases)
                    if (details.resolvedIngredients.isNotEmpty()) {
                        AtelierLabel("RESOLVED INGREDIENTS")
                        details.resolvedIngredients.forEach { ingredient -> Text(medicineText(ingredient)) }
                    }
                    details.productReference?.let { product ->
                        InfoField("WHOLE PRODUCT MAPPING", product.mappingReason)
                        InfoField("STORED PRODUCT COMPONENTS", product.componentsJson)
                    }
                }
            }
            // Only medicine lookups get section tabs. Disease lookups keep whatever state.section
            // holds, and the title below ignores it for them.
            if (selected.mode == LookupMode.MEDICINES) {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    EvidenceSection.entries.forEach { section ->
                        ChoiceTab(section.title, state.section == section) { viewModel.selectSection(section) }
                    }
                }
            }
            HorizontalDivider(color = AtelierColors.ink)
            Spacer(Modifier.height(14.dp))
            // Branch order matters: disease mode is checked first, so disease entries always get
            // the condition title. Any other section reaching the else branch falls back to the
            // medicine restriction title.
            val contextTitle = when {
                selected.mode == LookupMode.DISEASES -> "MEDICINE / CONDITION RESTRICTION"
                state.section == EvidenceSection.CLASSES -> "RECORDED DRUG CLASS"
                state.section == EvidenceSection.INSTRUCTIONS -> "SOURCE LABEL INSTRUCTIONS"
                state.section == EvidenceSection.DISEASES -> "RECORDED DISEASE RESTRICTION"
                else -> "RECORDED MEDICINE RESTRICTION"
            }
            AtelierLabel(contextTitle)
            // Copying needs a settled, non-empty page, so the copied text never describes a page
            // that is still loading.
            val toolsEnabled = state.groups.items.isNotEmpty() && !state.groupsLoading
            OutlinedButton(onClick = {
                val text = buildString {
                    appendLine("Drug Dictionary · ${selected.name} · ${state.section.title}")
                    appendLine("Results page ${state.groups.pageNumber}; this is a page of recorded groups.")
                    state.groups.items.forEach { group ->
                        appendLine("${group.title} · ${group.sourceRecordCount} source records · ${group.sourceLabelCount} source label/version groups")
                    }
                    append("Read the stated conditions and formulation restrictions. No result establishes safety.\n")
                }
                resultsCopied.value = copyText(context, "Results page", text)
            }, enabled = toolsEnabled) { Text(if (resultsCopied.value) "Copied" else "Copy results page") }
            if (state.groupsLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.detailsError?.let { InlineFailure(it, viewModel::retryResults) }
            // The empty message waits until loading ends and no error is shown, so it does not
            // flash during a fetch or sit beside the failure message.
            if (!state.groupsLoading && state.detailsError == null && state.groups.items.isEmpty()) {
                Text("No records were found in this section for this entry. This does not establish safety.", color = AtelierColors.muted, modifier = Modifier.padding(vertical = 20.dp))
            }
        }

        // The stableId key keeps each row's identity across recompositions. Keys must be unique
        // within the list, or LazyColumn throws.
        items(state.groups.items, key = { it.key.stableId }) { group ->
            ResultGroup(group, state.section, viewModel)
        }

        item {
            // Paging is kept as the last item so it appears below every group row, with
            // groupsLoading passed in for a pending load.
            PageNavigation(state.groups, state.groupsLoading, viewModel::groupsPage)
        }
    }
}

/**
 * One result group: its title with its source record and label counts. Tapping it opens the
 * group's evidence.
 */
@Composable
private fun ResultGroup(group: ResultGroup, section: EvidenceSection, viewModel: AppViewModel) {
    // Because clickable comes before padding, the vertical padding is part of the tap target. The
    // accessibility label lowercases the section title, so a section titled "Classes" reads "Open
    // classes evidence".
    Column(
        Modifier.fillMaxWidth()
            .clickable(onClickLabel = "Open ${section.title.lowercase()} evidence") { viewModel.selectGroup(group) }
            .padding(vertical = 12.dp),
    ) {
        Text(group.title, style = MaterialTheme.typography.titleLarge)
        Text("${group.sourceRecordCount} source records · ${group.sourceLabelCount} source label/version groups", color = AtelierColors.muted, style = MaterialTheme.typography.bodySmall)
    }
    // Drawn after every group, including the last, which leaves a line above the paging controls.
    HorizontalDivider(color = AtelierColors.line)
}
