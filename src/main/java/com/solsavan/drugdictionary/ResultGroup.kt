/*
 * Immutable value for one result group: its key, title and two source counts.
 */
package com.solsavan.drugdictionary

data class ResultGroup(
    val key: ResultGroupKey,
    val title: String,
    val sourceRecordCount: Long,
    val sourceLabelCount: Long
)
