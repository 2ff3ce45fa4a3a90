package com.solsavan.drugdictionary

/**
 * A medicine row; concept type, strength and dose form may each be null.
 */
data class MedicineRecord(
    val id: Long,
    val name: String,
    val conceptType: String?,
    val strength: String?,
    val doseForm: String?,
)
