/*
 * Holds the whole screen state, which starts in CHECKING_LICENSE with no license, no library
 * report and no library error, while the nested activation, import and dictionary states take
 * their defaults.
 */
package com.solsavan.drugdictionary

data class AppUiState(
    val stage: AppStage = AppStage.CHECKING_LICENSE,
    val activation: ActivationUiState = ActivationUiState(),
    val license: VerifiedLicense? = null,
    val importProgress: ImportProgress = ImportProgress(),
    val libraryReport: LibraryReport? = null,
    val libraryError: UiError? = null,
    val dictionary: DictionaryUiState = DictionaryUiState(),
    val showLibraryInformation: Boolean = false,
)
