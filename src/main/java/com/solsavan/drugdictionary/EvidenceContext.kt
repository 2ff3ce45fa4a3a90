/*
 * Pairs an evidence record with its label product reference and medrt association, both nullable.
 */
package com.solsavan.drugdictionary

data class EvidenceContext(
    val evidence: EvidenceRecord,
    val productReference: LabelProductReference?,
    val medrtAssociation: MedrtAssociation?,
)
