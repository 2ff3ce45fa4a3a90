/*
 * Turns JSON text into an indented, readable outline, or returns the input unchanged when it is
 * not one well-formed JSON object or array. A strict JsonReader parses it into a SourceNode tree
 * through readSourceNode. appendSourceNode then renders that tree recursively, one line per value,
 * with keys reworded by sourceFieldLabel and array items numbered from 1.
 */
package com.solsavan.drugdictionary

import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException
import java.io.StringReader
import java.util.Locale

fun readableSourceText(value: String): String {
    val trimmed = value.trim()

    // Blank text, text not starting with a brace or bracket, and text over one million characters
    // skip parsing and are returned as given.
    if (trimmed.firstOrNull() !in listOf('{', '[') || trimmed.length > 1_000_000) {
        return value
    }

    return try {
        JsonReader(StringReader(trimmed)).use { reader ->
            reader.isLenient = false
            val root = reader.readSourceNode(depth = 0)

            // Rejects anything after the root value; the IllegalArgumentException is caught below
            // and the original text is returned.
            require(reader.peek() == JsonToken.END_DOCUMENT)
            buildString { appendSourceNode(root, label = "", depth = 0) }
                .removeSuffix("\n")
        }
    } catch (e: IOException) {
        value
    } catch (e: IllegalArgumentException) {
        value
    } catch (e: IllegalStateException) {
        value
    }
}

private fun JsonReader.readSourceNode(depth: Int): SourceNode {
    // Caps nesting at 64 levels, so deeper input fails and comes back unparsed instead of
    // recursing without bound.
    require(depth <= 64)

    return when (peek()) {
        JsonToken.BEGIN_OBJECT -> {
            beginObject()
            val entries = buildList {
                while (hasNext()) {
                    add(nextName() to readSourceNode(depth + 1))
                }
            }
            endObject()
            SourceNode.Fields(entries)
        }

        JsonToken.BEGIN_ARRAY -> {
            beginArray()
            val entries = buildList {
                while (hasNext()) add(readSourceNode(depth + 1))
            }
            endArray()
            SourceNode.Entries(entries)
        }

        JsonToken.STRING -> SourceNode.Text(nextString().ifEmpty { "(empty text)" })
        // Numbers are read with nextString so their written form is kept.
        JsonToken.NUMBER -> SourceNode.Text(nextString())
        JsonToken.BOOLEAN -> SourceNode.Text(nextBoolean().toString())
        JsonToken.NULL -> {
            nextNull()
            SourceNode.Text("Not specified")
        }

        else -> throw IllegalArgumentException("Unexpected source value")
    }
}

/**
 * Example: {"drugName":"A","doses":[5,10]} gives "Drug Name: A", "Doses:", "  1: 5", "  2: 10". A
 * labelled container writes its own heading and indents its children one level, while an
 * unlabelled one, such as the root, does not.
 */
private fun StringBuilder.appendSourceNode(node: SourceNode, label: String, depth: Int) {
    val indent = "  ".repeat(depth)

    when (node) {
        is SourceNode.Text -> {
            // Later lines of multi-line text sit two spaces deeper, so they read as part of the
            // same value.
            val lines = node.value.lines()
            appendSourceNodeLine(indent, buildString {
                if (label.isNotEmpty()) append(label).append(": ")
                append(lines.first())
            })
            lines.drop(1).forEach { line ->
                appendSourceNodeLine(indent, "  $line")
            }
        }

        is SourceNode.Fields -> {
            // Empty containers still print a line, so their key is not lost from the outline.
            if (node.entries.isEmpty()) {
                appendSourceNodeLine(indent, buildString {
                    if (label.isNotEmpty()) append(label).append(": ")
                    append("No fields recorded")
                })
                return
            }

            val childDepth = if (label.isEmpty()) depth else {
                appendSourceNodeLine(indent, "$label:")
                depth + 1
            }
            node.entries.forEach { (key, value) ->
                appendSourceNode(value, sourceFieldLabel(key), childDepth)
            }
        }

        is SourceNode.Entries -> {
            if (node.entries.isEmpty()) {
                appendSourceNodeLine(indent, buildString {
                    if (label.isNotEmpty()) append(label).append(": ")
                    append("No items recorded")
                })
                return
            }

            val childDepth = if (label.isEmpty()) depth else {
                appendSourceNodeLine(indent, "$label:")
                depth + 1
            }
            node.entries.forEachIndexed { index, value ->
                appendSourceNode(value, (index + 1).toString(), childDepth)
            }
        }
    }
}

private fun StringBuilder.appendSourceNodeLine(indent: String, text: String) {
    append(indent).append(text).append('\n')
}

// Turns camelCase and snake_case keys into capitalised, space-separated words.
private fun sourceFieldLabel(key: String): String {
    // Example: "maxDose_mg" becomes "max Dose_mg", then "max Dose mg", then "Max Dose mg". The
    // first pattern splits an acronym from the next word, as in "HTTPStatus" to "HTTP Status".
    val spaced = key
        .replace(Regex("([A-Z]+)([A-Z][a-z])"), "$1 $2")
        .replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")
        .replace('_', ' ')
        .trim()

    // Keys made only of underscores or whitespace are empty by this point.
    if (spaced.isEmpty()) return "(unnamed field)"

    return spaced.replaceFirstChar { char ->
        if (char.isLowerCase()) char.titlecase(Locale.ROOT) else char.toString()
    }
}
