/*
 * Lists the app's top-level stages, from the license check through to ready.
 */
package com.solsavan.drugdictionary

enum class AppStage { CHECKING_LICENSE, ACTIVATION_REQUIRED, PREPARING_LIBRARY, LIBRARY_FAILED, READY }
