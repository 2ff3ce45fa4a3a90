/*
 * Gathers facts about a library database: the SQLite and library versions, the user version, the
 * snapshot digest, per-table counts, metadata pairs, a flag for the FTS5 and window-function
 * check, and the medicine and disease probe names.
 */
package com.solsavan.drugdictionary

data class LibraryReport(
    val sqliteVersion: String,
    val libraryVersion: String,
    val userVersion: Long,
    val snapshotSha256: String,
    val tableCounts: Map<String, Long>,
    val metadata: Map<String, String>,
    val fts5AndWindowFunctionsVerified: Boolean,
    val medicineProbeName: String,
    val diseaseProbeName: String
)
