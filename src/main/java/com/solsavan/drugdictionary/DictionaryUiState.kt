/*
 * Holds one immutable snapshot of a staged lookup: query and paged matches, the chosen match's
 * details and groups, a group's evidence page, and one record's context.
 */
package com.solsavan.drugdictionary

/**
 * All fields have defaults, so DictionaryUiState() means MEDICINES mode, empty query and pages, no
 * selection, SEARCH pane; each stage keeps its own loading flag and error, and copy() replaces
 * only named fields.
 */
data class DictionaryUiState(
    val mode: LookupMode = LookupMode.MEDICINES,
    val query: String = "",
    val matches: Page<NameMatch> = Page(),
    val matchesLoading: Boolean = false,
    val matchesError: UiError? = null,
    val showMatches: Boolean = true,
    val selectedMatch: NameMatch? = null,
    val details: EntryDetails? = null,
    val section: EvidenceSection = EvidenceSection.MEDICINES,
    val groups: Page<ResultGroup> = Page(),
    val groupsLoading: Boolean = false,
    val detailsError: UiError? = null,
    val selectedGroup: ResultGroup? = null,
    val evidence: Page<EvidenceRecord> = Page(),
    val evidenceLoading: Boolean = false,
    val evidenceError: UiError? = null,
    val selectedEvidence: EvidenceRecord? = null,
    val context: EvidenceContext? = null,
    val contextLoading: Boolean = false,
    val contextError: UiError? = null,
    val pane: DictionaryPane = DictionaryPane.SEARCH,
)
