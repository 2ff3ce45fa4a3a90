package com.solsavan.drugdictionary

/**
 * Defaults describe a fresh screen: empty query and pages, nothing selected, no errors, SEARCH
 * pane. Each stage has its own loading flag and error, so one stage's state never overwrites
 * another's.
 */
internal data class DictionaryUiState(
    val mode: LookupMode = LookupMode.MEDICINES,
    val query: String = "",
    val matches: Page<NameMatch> = Page(),
    val searching: Boolean = false,
    val searchError: UiError? = null,
    val showMatches: Boolean = true,
    val selectedMatch: NameMatch? = null,
    val entryDetails: EntryDetails? = null,
    val section: EvidenceSection = EvidenceSection.MEDICINES,
    val groups: Page<ResultGroup> = Page(),
    val loadingResults: Boolean = false,
    val resultsError: UiError? = null,
    val selectedGroup: ResultGroup? = null,
    val evidence: Page<EvidenceRecord> = Page(),
    val loadingEvidence: Boolean = false,
    val evidenceError: UiError? = null,
    val selectedEvidence: EvidenceRecord? = null,
    val sourceContext: EvidenceContext? = null,
    val loadingContext: Boolean = false,
    val contextError: UiError? = null,
    val pane: DictionaryPane = DictionaryPane.SEARCH,
)
