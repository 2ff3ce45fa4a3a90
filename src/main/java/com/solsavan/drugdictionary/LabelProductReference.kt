/*
 * Pairs a medicine id with a components JSON string and the reason recorded for that mapping.
 */
package com.solsavan.drugdictionary

data class LabelProductReference(
    val medicineId: Long,
    val componentsJson: String,
    val mappingReason: String
)
