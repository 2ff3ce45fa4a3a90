/*
 * Names the four panes DictionaryUiState can select; SEARCH is its default.
 */
package com.solsavan.drugdictionary

enum class DictionaryPane { SEARCH, RESULTS, EVIDENCE, SOURCE_CONTEXT }
