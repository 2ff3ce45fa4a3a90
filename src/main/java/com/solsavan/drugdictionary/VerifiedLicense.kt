/*
 * Groups a license's version, product, issuer, device, customer and identifying fields into one
 * immutable value.
 */
package com.solsavan.drugdictionary

data class VerifiedLicense(
    val version: Int,
    val product: String,
    val issuer: String,
    val device: String,
    val licenseId: String,
    val customer: String,
    val reference: String,
    val issuedAt: String,
)
