package com.solsavan.drugdictionary

/**
 * MED-RT association between a source and a target concept.
 */
data class MedrtAssociation(
  val identity: String,
  val predicate: String,
  val fromSystem: String,
  val fromCode: String,
  val fromName: String,
  val toSystem: String,
  val toCode: String,
  val toName: String,
  val qualifiersJson: String,
  val xml: String,
)
