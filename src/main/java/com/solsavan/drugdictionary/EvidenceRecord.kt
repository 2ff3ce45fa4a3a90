/*
 * Holds one evidence passage linking a subject medicine to a target, with label provenance fields
 * that may each be null.
 */
package com.solsavan.drugdictionary

data class EvidenceRecord(
    val id: Long,
    val section: EvidenceSection,
    val subject: MedicineRecord,
    val target: EvidenceTarget,
    val passage: String,
    val contextJson: String,
    val labelTitle: String?,
    val labeler: String?,
    val setId: String?,
    val labelVersion: String?,
    val labelDate: String?,
    val heading: String?,
    val sourceUrl: String?,
    val sourceSha256: String?,
    val retrievedAt: String?,
    val qualifiers: String?,
    val evidenceIdentity: String,
    val reviewStatus: String,
    val origin: String,
) {
    /**
     * Prefixing the section keeps equal ids from different sections distinct, e.g. id 42 in
     * DISEASES gives "DISEASES:42".
     */
    val stableId: String
        get() = "${section.name}:$id"
}
