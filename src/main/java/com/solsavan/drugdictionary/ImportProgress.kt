/*
 * Carries an import status message and an optional progress fraction, which defaults to null.
 */
package com.solsavan.drugdictionary

data class ImportProgress(
    val message: String = "Preparing your offline library…",
    val fraction: Float? = null
)
