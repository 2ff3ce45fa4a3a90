/*
 * Closed set of evidence targets, so a `when` over them can be exhaustive.
 */
package com.solsavan.drugdictionary

sealed interface EvidenceTarget {
    data class Medicine(val record: MedicineRecord) : EvidenceTarget
    data class Disease(val record: DiseaseRecord) : EvidenceTarget
    data class DrugClass(
        val name: String,
        val code: String,
        val system: String,
        val predicate: String,
    ) : EvidenceTarget
    /**
     * A single shared object with no data.
     */
    data object LabelInstructions : EvidenceTarget
}
