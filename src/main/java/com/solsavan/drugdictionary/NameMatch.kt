package com.solsavan.drugdictionary

/** A search hit matched by name. */
data class NameMatch(
  val mode: LookupMode,
  val id: Long,
  val name: String,
  val matchedName: String,
  val conceptType: String? = null,
  val strength: String? = null,
  val doseForm: String? = null,
  val diseaseCode: String? = null,
  val diseaseCodeSystem: String? = null,
)
