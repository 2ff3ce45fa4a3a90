/*
 * Evidence sections, each with a display title.
 */
package com.solsavan.drugdictionary

enum class EvidenceSection(val title: String) {
    MEDICINES("Medicines"),
    DISEASES("Diseases"),
    CLASSES("Drug classes"),
    INSTRUCTIONS("Label instructions"),
}
