/*
 * Describes a library snapshot: the byte size and SHA-256 digest of both the raw and compressed
 * forms, the SQLite user version, named counts and a metadata JSON string.
 */
package com.solsavan.drugdictionary

data class LibraryManifest(
    val snapshotBytes: Long,
    val snapshotSha256: String,
    val compressedBytes: Long,
    val compressedSha256: String,
    val sqliteUserVersion: Long,
    val counts: Map<String, Long>,
    val metadataJson: String
)
