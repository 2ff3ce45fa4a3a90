/*
 * Gives typed reads of the row a SQLite statement is currently on, by column index or by column
 * name. The required getters throw IllegalStateException on NULL, while the OrNull variants return
 * null. Name lookups resolve through a name-to-index map built once, on first use.
 */
package com.solsavan.drugdictionary

import androidx.sqlite.SQLiteStatement

class DatabaseRow(
    private val statement: SQLiteStatement,
) {
    /**
     * This is built without synchronization, so a row must not be read from several threads. If
     * two result columns share a name, the later index overwrites the earlier one.
     */
    private val columnIndices: Map<String, Int> by lazy(LazyThreadSafetyMode.NONE) {
        buildMap {
            repeat(statement.getColumnCount()) { index ->
                put(statement.getColumnName(index), index)
            }
        }
    }

    fun text(index: Int): String {
        if (statement.isNull(index)) error("Unexpected NULL in required text column $index.")
        return statement.getText(index)
    }

    fun text(column: String): String = text(columnIndex(column))

    fun textOrNull(index: Int): String? =
        if (statement.isNull(index)) null else statement.getText(index)

    fun textOrNull(column: String): String? = textOrNull(columnIndex(column))

    fun long(index: Int): Long {
        if (statement.isNull(index)) error("Unexpected NULL in required integer column $index.")
        return statement.getLong(index)
    }

    fun long(column: String): Long = long(columnIndex(column))

    fun longOrNull(index: Int): Long? =
        if (statement.isNull(index)) null else statement.getLong(index)

    fun longOrNull(column: String): Long? = longOrNull(columnIndex(column))

    /**
     * An unknown column name throws IllegalStateException naming that column.
     */
    private fun columnIndex(column: String): Int =
        columnIndices[column]
            ?: error("Missing SQL result column: $column")
}
