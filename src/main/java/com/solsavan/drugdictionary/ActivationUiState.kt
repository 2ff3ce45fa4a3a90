/*
 * Holds the activation form's state; by default the key is empty and nothing is pending.
 */
package com.solsavan.drugdictionary

data class ActivationUiState(
    val productKey: String = "",
    val deviceId: String? = null,
    val submitting: Boolean = false,
    val failure: UiError? = null,
    val notice: String? = null,
)
