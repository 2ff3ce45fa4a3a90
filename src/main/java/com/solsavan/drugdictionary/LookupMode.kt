package com.solsavan.drugdictionary

/** Which index a name belongs to. */
enum class LookupMode { MEDICINES, DISEASES }
