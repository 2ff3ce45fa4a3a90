/*
 * Tree of source content: plain text leaves, ordered named fields, and ordered lists of child
 * nodes.
 */
package com.solsavan.drugdictionary

sealed interface SourceNode {
    data class Text(val value: String) : SourceNode
    data class Fields(val entries: List<Pair<String, SourceNode>>) : SourceNode
    data class Entries(val entries: List<SourceNode>) : SourceNode
}
