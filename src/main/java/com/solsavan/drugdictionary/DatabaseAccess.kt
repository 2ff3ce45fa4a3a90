/*
 * Runs read-only SQL against a database file on the IO dispatcher, opening a new connection for
 * every call. query and queryOneOrNull go through read, which opens and closes the connection, and
 * then withStatement, which prepares the SQL, binds the parameters and closes the statement. Each
 * result row is handed to a caller-supplied reader as a DatabaseRow. queryPage, longValue and
 * textValue are built on those two calls. Cancellation is checked before and after each step, so a
 * cancelled coroutine stops between rows and no result is returned.
 */
package com.solsavan.drugdictionary

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class DatabaseAccess(private val databaseFile: File) {
    suspend fun <T> query(
        sql: String,
        arguments: List<Any?> = emptyList(),
        reader: (DatabaseRow) -> T,
    ): List<T> = read { connection, operationContext ->
        withStatement(connection, sql, arguments) { statement ->
            val row = DatabaseRow(statement)
            buildList {
                while (true) {
                    // The check runs before stepping and again before calling the reader, so
                    // cancellation stops the loop between rows.
                    operationContext.ensureActive()
                    if (!statement.step()) break
                    operationContext.ensureActive()
                    add(reader(row))
                }
            }
        }
    }

    suspend fun <T> queryOneOrNull(
        sql: String,
        arguments: List<Any?> = emptyList(),
        reader: (DatabaseRow) -> T,
    ): T? = read { connection, operationContext ->
        withStatement(connection, sql, arguments) { statement ->
            operationContext.ensureActive()
            // Only the first row is read. Any further rows are ignored, and an empty result gives
            // null.
            if (statement.step()) {
                operationContext.ensureActive()
                reader(DatabaseRow(statement))
            } else {
                null
            }
        }
    }

    /**
     * The SQL must end with LIMIT ? OFFSET ?, because limit + 1 and offset are bound after the
     * caller's parameters. One extra row is fetched only to set hasMore. With limit 30, 31 is
     * bound; if 31 rows return, 30 are kept and hasMore is true.
     */
    suspend fun <T> queryPage(
        sql: String,
        arguments: List<Any?> = emptyList(),
        offset: Int = 0,
        limit: Int = AppConfig.PAGE_SIZE,
        reader: (DatabaseRow) -> T,
    ): Page<T> {
        // A bad offset or limit throws IllegalArgumentException before any database work starts.
        require(offset >= 0) { "Page offset must not be negative." }
        require(limit in 1..100) { "Page size must be between 1 and 100." }

        val rows = query(
            sql = sql,
            arguments = arguments + listOf(limit + 1, offset),
            reader = reader,
        )
        return Page(
            items = rows.take(limit),
            offset = offset,
            limit = limit,
            hasMore = rows.size > limit,
        )
    }

    /**
     * A missing row gives IllegalStateException here. A row whose first column is NULL throws
     * inside DatabaseRow.long instead.
     */
    suspend fun longValue(
        sql: String,
        parameters: List<Any?> = emptyList(),
    ): Long = queryOneOrNull(sql, parameters) { row -> row.long(0) }
        ?: error("The database query returned no numeric value.")

    suspend fun textValue(
        sql: String,
        parameters: List<Any?> = emptyList(),
    ): String = queryOneOrNull(sql, parameters) { row -> row.text(0) }
        ?: error("The database query returned no text value.")

    /**
     * A fresh driver and connection are used per call. The finally block closes the connection
     * even when the block throws or the coroutine is cancelled.
     */
    private suspend fun <T> read(block: (SQLiteConnection, CoroutineContext) -> T): T =
        withContext(Dispatchers.IO) {
            // The context is captured so that the non-suspending block can still call
            // ensureActive.
            val operationContext = coroutineContext
            operationContext.ensureActive()
            // If the path is not a regular file, this throws IllegalStateException before a
            // connection is opened.
            check(databaseFile.isFile) { "The offline library has not been installed." }
            val connection = BundledSQLiteDriver().open(
                databaseFile.absolutePath,
                SQLITE_OPEN_READONLY,
            )
            try {
                operationContext.ensureActive()
                // The check after the block discards a result that finished after cancellation and
                // throws CancellationException instead.
                block(connection, operationContext).also {
                    operationContext.ensureActive()
                }
            } finally {
                connection.close()
            }
        }

    /**
     * The statement is closed even when binding or the block throws.
     */
    private fun <T> withStatement(
        connection: SQLiteConnection,
        sql: String,
        parameters: List<Any?>,
        block: (SQLiteStatement) -> T,
    ): T {
        val statement = connection.prepare(sql)
        try {
            // SQLite parameters are 1-based, so list element 0 binds to index 1.
            parameters.forEachIndexed { zeroBasedIndex, value ->
                bind(statement, zeroBasedIndex + 1, value)
            }
            return block(statement)
        } finally {
            statement.close()
        }
    }

    /**
     * Int, Short and Byte widen to Long, Boolean becomes 1 or 0, and Float widens to Double. For
     * example, listOf("x", 5, true) binds text "x" at 1, long 5 at 2 and long 1 at 3. Any other
     * type, such as Char, throws IllegalArgumentException.
     */
    private fun bind(statement: SQLiteStatement, index: Int, value: Any?) {
        when (value) {
            null -> statement.bindNull(index)
            is String -> statement.bindText(index, value)
            is Long -> statement.bindLong(index, value)
            is Int -> statement.bindLong(index, value.toLong())
            is Short -> statement.bindLong(index, value.toLong())
            is Byte -> statement.bindLong(index, value.toLong())
            is Boolean -> statement.bindLong(index, if (value) 1L else 0L)
            is Double -> statement.bindDouble(index, value)
            is Float -> statement.bindDouble(index, value.toDouble())
            is ByteArray -> statement.bindBlob(index, value)
            else -> throw IllegalArgumentException("Unsupported SQL parameter type.")
        }
    }

    companion object {
        private const val SQLITE_OPEN_READONLY = 1
    }
}
