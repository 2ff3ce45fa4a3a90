package com.solsavan.drugdictionary

import java.security.GeneralSecurityException

/**
 * Thrown when a receipt fails validation.
 */
class ReceiptValidationException(message: String, cause: Throwable? = null) : GeneralSecurityException(message, cause)
