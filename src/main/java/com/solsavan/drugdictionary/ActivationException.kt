/*
 * Wraps a UiError as an IOException, passing on its message and an optional cause.
 */
package com.solsavan.drugdictionary

import java.io.IOException

class ActivationException(val failure: UiError, cause: Throwable? = null) : IOException(failure.message, cause)
