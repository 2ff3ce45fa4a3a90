/*
 * Pairs a library file with its LibraryReport as one value.
 */
package com.solsavan.drugdictionary

import java.io.File

data class VerifiedLibrary(
    val file: File,
    val report: LibraryReport,
)
