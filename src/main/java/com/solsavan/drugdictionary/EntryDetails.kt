/*
 * Bundles a NameMatch with paged aliases, resolved ingredient records and an optional
 * productReference.
 */
package com.solsavan.drugdictionary

data class EntryDetails(
    val match: NameMatch,
    val aliases: Page<String>,
    val resolvedIngredients: List<MedicineRecord>,
    val productReference: LabelProductReference?,
)
