/*
 * Holds a disease by id and name, plus its code and codeSystem.
 */
package com.solsavan.drugdictionary

data class DiseaseRecord(
    val id: Long,
    val name: String,
    val code: String,
    val codeSystem: String,
)
