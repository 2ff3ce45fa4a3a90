/*
 * Identifies the group a search result belongs to, giving each variant an evidence section and a
 * string id built from a kind tag plus its fields. Both the section and stableId use exhaustive
 * when blocks, so adding a variant requires a branch in each.
 */
package com.solsavan.drugdictionary

sealed interface ResultGroupKey {
    /**
     * Disease partners and disease medicines both map to DISEASES, so the section alone cannot
     * tell them apart.
     */
    val section: EvidenceSection
        get() = when (this) {
            is MedicinePartner -> EvidenceSection.MEDICINES
            is DiseasePartner -> EvidenceSection.DISEASES
            is DiseaseMedicine -> EvidenceSection.DISEASES
            is DrugClass -> EvidenceSection.CLASSES
            is LabelInstructions -> EvidenceSection.INSTRUCTIONS
        }

    // Parts are joined with "|", each prefixed by its length; a null part is written as "-1:".
    val stableId: String
        get() = when (this) {
            is MedicinePartner -> listOf("medicine", medicineId.toString())
            is DiseasePartner -> listOf("disease", diseaseId.toString())
            is DiseaseMedicine -> listOf("disease-medicine", medicineId.toString())
            is DrugClass -> listOf("class", system, code)
            is LabelInstructions -> listOf("instructions", setId, labelVersion, heading)
        }.joinToString("|") { value ->
            value?.let { "${it.length}:$it" } ?: "-1:"
        }

    /**
     * For MedicinePartner(42), stableId is "8:medicine|2:42"; the length prefixes keep a "|"
     * inside a part from shifting part boundaries.
     */
    data class MedicinePartner(val medicineId: Long) : ResultGroupKey
    data class DiseasePartner(val diseaseId: Long) : ResultGroupKey
    data class DiseaseMedicine(val medicineId: Long) : ResultGroupKey
    data class DrugClass(
        val system: String,
        val code: String,
    ) : ResultGroupKey

    data class LabelInstructions(
        val setId: String?,
        val labelVersion: String?,
        val heading: String?,
    ) : ResultGroupKey
}
