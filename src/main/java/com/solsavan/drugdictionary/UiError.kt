package com.solsavan.drugdictionary

/**
 * Only message is required; code, supportId and statusCode default to null.
 */
data class UiError(
    val message: String,
    val code: String? = null,
    val supportId: String? = null,
    val statusCode: Int? = null,
)
