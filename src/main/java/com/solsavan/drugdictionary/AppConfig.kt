/*
 * Holds compile-time constants that configure activation limits, search paging, the bundled
 * database's asset paths, its expected hash and size, and license storage names.
 */
package com.solsavan.drugdictionary

object AppConfig {
    const val APP_NAME = "Drug Dictionary"
    const val DEVELOPER = "Sample Studio"
    const val ACTIVATION_URL = "https://activation.example/activate.php"
    /**
     * This is in milliseconds, so 12_000 gives a 12-second timeout.
     */
    const val ACTIVATION_TIMEOUT_MS = 12_000
    /**
     * 32 * 1024 gives 32,768 bytes.
     */
    const val MAX_ACTIVATION_RESPONSE_BYTES = 32 * 1024
    const val MAX_RECEIPT_LENGTH = 16 * 1024
    const val MAX_SEARCH_LENGTH = 256
    const val SEARCH_DEBOUNCE_MS = 200L
    const val PAGE_SIZE = 30
    const val DATABASE_FILE_NAME = "contraindications.db"
    const val DATABASE_ASSET = "databases/contraindications.db.gzip"
    const val DATABASE_MANIFEST_ASSET = "databases/DATABASE_MANIFEST.json"
    const val EXPECTED_DATABASE_SHA256 = "695c829b70b5dfebd788331708d48ad82d2e1400d581baca56b94b5d91b898f5"
    const val EXPECTED_DATABASE_BYTES = 126976L
    const val EXPECTED_LIBRARY_VERSION = "2.0.0+paracetamol.1"
    const val EXPECTED_USER_VERSION = 0L
    const val LICENSE_FILE_NAME = "activation.receipt"
    const val LICENSE_KEYSTORE_ALIAS = "drugdictionary.receipt.v1"
    const val LICENSE_ISSUER = "Sample Studio"
    const val PRODUCT_ID = "solsavan.medicaldictionary"
    const val PRODUCT_KEY_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    const val LOGO_ASSET = "branding/logo.png"
    const val DEVICE_IDENTITY_PREFIX = "solsavan.medicaldictionary|android|identity-v1|"
    /**
     * 64 * 1024 * 1024 gives 67,108,864 bytes, or 64 MiB.
     */
    const val IMPORT_STORAGE_RESERVE_BYTES = 64L * 1024L * 1024L

    const val PUBLIC_KEY_HEX =
        "3a67a57908bb16046f7ef32be850b136b306b6b7f06a7b509c06af1a2348b889"
}
