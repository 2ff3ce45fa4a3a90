/*
 * Renders the detail view for the selected prescribing-instruction evidence record. Values come
 * from DictionaryUiState, and every user action is passed back to AppViewModel: selectEvidence,
 * evidencePage, openContext and goBack. Local UI state covers the source menu, the copy
 * confirmation and the scroll position, and each is reset when the evidence page, the selected
 * record or the pane changes. One composable serves both panes: the normal pane shows the passage,
 * while SOURCE_CONTEXT hides it and shows provenance fields and the loaded context instead.
 */
package com.solsavan.drugdictionary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EvidenceDetail(
    state: DictionaryUiState,
    viewModel: AppViewModel,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val evidence = state.evidence
    val selected = state.selectedEvidence
    // Keyed on the evidence page, so loading a different page object recreates this flag and
    // closes any open menu.
    val sourceMenuOpen = remember(evidence) { mutableStateOf(false) }
    // Keyed on the record's stableId, so the button reverts from "Copied" to "Copy source" when
    // another record is selected.
    val copied = remember(selected?.stableId) { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    val fullSourceContext = state.pane == DictionaryPane.SOURCE_CONTEXT
    // Runs again whenever the selection or the pane changes, so the new content starts at the top
    // instead of at the previous scroll offset.
    LaunchedEffect(selected?.stableId, fullSourceContext) {
        scrollState.scrollTo(0)
    }
    Column(
        modifier.verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        AtelierLabel("PRESCRIBING INSTRUCTIONS")
        // The progress bar appears above whatever is already shown rather than replacing it, so a
        // stale record stays visible while a page loads.
        if (state.evidenceLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        state.evidenceError?.let { error ->
            InlineFailure(error) {
                // Retry requests the same page offset that failed, not the first page.
                viewModel.evidencePage(state.evidence.offset)
            }
        }
        // With nothing selected, the message tells the user either that loading is under way or
        // that they should pick a restriction.
        if (selected == null) {
            Text(
                if (state.evidenceLoading) "Loading the stored source evidence…"
                else "Choose a recorded restriction to read its source evidence.",
                color = AtelierColors.muted
            )
        } else {
            // The Box gives the DropdownMenu an anchor so it opens at the top-start of the
            // full-width button.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                OutlinedButton(
                    onClick = { sourceMenuOpen.value = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        sourceLabel(selected),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The menu is capped at 320dp tall and 520dp wide. It lists only the items of the
                // currently loaded page, and choosing one closes the menu before delegating the
                // selection.
                DropdownMenu(
                    expanded = sourceMenuOpen.value,
                    onDismissRequest = { sourceMenuOpen.value = false },
                    modifier = Modifier.heightIn(max = 320.dp).widthIn(max = 520.dp)
                ) {
                    evidence.items.forEach { item ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    sourceLabel(item),
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis
                                )
                            },
                            onClick = {
                                sourceMenuOpen.value = false
                                viewModel.selectEvidence(item)
                            }
                        )
                    }
                }
            }
            // Paging is delegated to the view model, and the loading flag goes along with the
            // page.
            PageNavigation(evidence, state.evidenceLoading, viewModel::evidencePage)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                    // The flag takes copyText's return value, so "Copied" appears only when that
                    // call reports true.
                    OutlinedButton(
                        onClick = {
                            copied.value = copyText(context, "Recorded evidence", evidenceText(selected))
                        },
                        modifier = Modifier.weight(1f)
                    ) { Text(if (copied.value) "Copied" else "Copy source") }
                    OutlinedButton(
                        { shareText(context, evidenceText(selected)) },
                        Modifier.weight(1f)
                    ) { Text("Share source") }
                }
            // The back action is offered only in the SOURCE_CONTEXT pane.
            if (state.pane == DictionaryPane.SOURCE_CONTEXT) {
                TextButton(
                    onClick = viewModel::goBack
                ) { Text("Return to list") }
            }
            // Keying on the record and the pane discards this subtree's remembered state, such as
            // the text selection, whenever either changes, rather than carrying it over.
            key(selected.stableId, state.pane == DictionaryPane.SOURCE_CONTEXT) {
                Column(Modifier.fillMaxWidth()) {
                    // Falls back to the subject's name when no group is selected.
                    Text(state.selectedGroup?.title ?: selected.subject.name, style = MaterialTheme.typography.headlineMedium)
                    InfoField("LOOKUP ENTRY", state.selectedMatch?.name)
                    InfoField("RECORDED SUBJECT", medicineText(selected.subject))
                    InfoField("RECORDED TARGET", targetText(selected.target))
                    // The large serif passage is shown only outside the context pane. Inside it,
                    // the same area holds the source details instead.
                    if (state.pane != DictionaryPane.SOURCE_CONTEXT) {
                        HorizontalDivider(thickness = 2.dp, color = AtelierColors.forest)
                        Spacer(Modifier.height(14.dp))
                        SelectionContainer {
                            Text(
                                selected.passage,
                                fontSize = 22.sp,
                                fontFamily = FontFamily.Serif,
                                lineHeight = 34.sp
                            )
                        }
                        Spacer(Modifier.height(18.dp))
                    }
                    InfoField("CONDITIONS / QUALIFIERS", selected.qualifiers)
                    InfoField("SOURCE HEADING", selected.heading)
                    InfoField("SOURCE LABEL", selected.labelTitle)
                    InfoField("LABEL DATE", selected.labelDate)
                    InfoField("REVIEW STATUS", selected.reviewStatus)
                    InfoField("ORIGIN", selected.origin)
                    // The button appears only when a URL is present and not blank.
                    selected.sourceUrl?.takeIf { it.isNotBlank() }?.let { sourceUrl ->
                        OutlinedButton(
                            onClick = { openSource(context, sourceUrl) }
                        ) { Text("Official label") }
                    }
                    // Outside the context pane this button is the entry point into it. Inside the
                    // pane, the raw fields and loaded context are shown instead.
                    if (state.pane != DictionaryPane.SOURCE_CONTEXT) {
                        OutlinedButton(
                            onClick = viewModel::openContext
                        ) { Text("View source details") }
                    } else {
                        Text("Source details", style = MaterialTheme.typography.titleLarge)
                        EvidenceSourceFields(selected)
                        if (state.contextLoading) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            Text("Loading stored source context…")
                        }
                        // Retrying context loading calls openContext again.
                        state.contextError?.let { InlineFailure(it, viewModel::openContext) }
                        // Context is null until it has loaded, and each part (product mapping,
                        // MED-RT association) is shown only when present.
                        state.context?.let { sourceContext ->
                            sourceContext.productReference?.let { productReference ->
                                InfoField("SOURCE SUBJECT PRODUCT MAPPING", productReference.mappingReason)
                                InfoField("SOURCE SUBJECT COMPONENTS", productReference.componentsJson)
                            }
                            sourceContext.medrtAssociation?.let { medrt ->
                                InfoField("MED-RT ASSOCIATION IDENTITY", medrt.identity)
                                InfoField("ASSOCIATION PREDICATE", medrt.predicate)
                                // A string template renders any null part as the text "null", so
                                // the label pieces are joined whatever their values.
                                InfoField(
                                    "ASSOCIATION FROM",
                                    "${medrt.fromName} · ${medrt.fromSystem}: ${medrt.fromCode}"
                                )
                                InfoField(
                                    "ASSOCIATION TO",
                                    "${medrt.toName} · ${medrt.toSystem}: ${medrt.toCode}"
                                )
                                InfoField("ASSOCIATION QUALIFIERS", medrt.qualifiersJson)
                                InfoField("STORED ASSOCIATION XML", medrt.xml)
                            }
                        }
                        // The stored record context comes from the record itself, so it is shown
                        // even when loading the separate context failed or has not finished.
                        InfoField("STORED RECORD CONTEXT", selected.contextJson)
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/**
 * Shows raw identifiers and provenance for one record: subject fields, fields that depend on the
 * target variant, then labeler, label and retrieval data. A Medicine target adds four fields,
 * Disease and DrugClass add one each, and LabelInstructions adds none.
 */
@Composable
private fun EvidenceSourceFields(record: EvidenceRecord) {
    InfoField("RECORD ID", record.stableId)
    InfoField("EVIDENCE IDENTITY", record.evidenceIdentity)
    InfoField("SUBJECT RECORD ID", record.subject.id.toString())
    InfoField("SUBJECT CONCEPT TYPE", record.subject.conceptType)
    InfoField("SUBJECT STRENGTH", record.subject.strength)
    InfoField("SUBJECT DOSE FORM", record.subject.doseForm)
    when (val target = record.target) {
        is EvidenceTarget.Medicine -> {
            InfoField("TARGET RECORD ID", target.record.id.toString())
            InfoField("TARGET CONCEPT TYPE", target.record.conceptType)
            InfoField("TARGET STRENGTH", target.record.strength)
            InfoField("TARGET DOSE FORM", target.record.doseForm)
        }
        is EvidenceTarget.Disease -> InfoField("DISEASE RECORD ID", target.record.id.toString())
        is EvidenceTarget.DrugClass -> InfoField("CLASS PREDICATE", target.predicate)
        EvidenceTarget.LabelInstructions -> Unit
    }
    InfoField("LABELER", record.labeler)
    InfoField("SET ID", record.setId)
    InfoField("LABEL VERSION", record.labelVersion)
    InfoField("SOURCE URL", record.sourceUrl)
    InfoField("SOURCE SHA-256", record.sourceSha256)
    InfoField("RETRIEVED", record.retrievedAt)
}

/**
 * Builds the one-line label used on the menu button and its items by dropping null or blank parts
 * and joining the rest with " · ". A blank title becomes "Source evidence", and the record id
 * always comes last. For example, title "Tablet label", a blank date, version "3" and id 42 give
 * "Tablet label · version 3 · record 42".
 */
private fun sourceLabel(record: EvidenceRecord): String =
    listOf(
        record.labelTitle?.takeIf(String::isNotBlank) ?: "Source evidence",
        record.labelDate?.takeIf(String::isNotBlank),
        record.labelVersion?.takeIf(String::isNotBlank)?.let { "version $it" },
        "record ${record.id}"
    ).filterNotNull().joinToString(" · ")
