/*
 * Installs a gzip-compressed SQLite snapshot from the app's assets into the database directory and
 * proves it matches a bundled JSON manifest before returning it. install queues callers on one
 * shared Mutex and moves the work to the IO dispatcher. installLocked then holds a file lock for
 * the whole import. An existing file of the manifest's exact size and hash is reused after a light
 * check. Otherwise the asset is inflated into a temporary file and hashed as it is written, then
 * deeply verified and renamed over the target.
 */
package com.solsavan.drugdictionary

import android.content.Context
import android.os.StatFs
import android.system.Os
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Prepares and verifies the bundled offline library database, with cancellation
 * checks, a same-filesystem rename and a cross-process import lock.
 */
class LibraryInstaller(context: Context) {
    /**
     * Asset reads, the database path lookup and storage queries all go through the application
     * context.
     */
    private val appContext = context.applicationContext

    /**
     * installationMutex lives in the companion object, so installer instances in the same process
     * wait on each other. onProgress is invoked from the IO dispatcher, not from the caller's
     * thread.
     */
    suspend fun install(
        onProgress: (ImportProgress) -> Unit = {}
    ): VerifiedLibrary = installationMutex.withLock {
        withContext(Dispatchers.IO) { installLocked(onProgress) }
    }

    private suspend fun installLocked(
        onProgress: (ImportProgress) -> Unit
    ): VerifiedLibrary {
        onProgress(ImportProgress("Reading offline library information…"))
        // The manifest is checked against the pinned AppConfig values before any file is touched,
        // so a mismatched build fails here.
        val manifest = readManifest()
        val target = appContext.getDatabasePath(AppConfig.DATABASE_FILE_NAME)
        // checkNotNull turns a missing parent directory into an IllegalStateException.
        val targetPath = checkNotNull(target.parentFile)
        // mkdirs is attempted only when the directory is missing, and its failure aborts the
        // install.
        if (!targetPath.isDirectory && !targetPath.mkdirs()) {
            throw IllegalStateException("The app could not create storage for the offline library.")
        }
        // The temporary file is placed beside the target so the later rename stays within one
        // directory and filesystem.
        val temporary = File(targetPath, "contraindications.db.importing")
        val lockFile = File(targetPath, "library-import.lock")

        // FileChannel.lock blocks until no other process holds the lock on this file. Both use
        // blocks release the lock and close the file on every exit, including exceptions.
        RandomAccessFile(lockFile, "rw").use { lockAccess ->
            lockAccess.channel.lock().use {
                // Cancellation is checked again after the possibly long wait for the lock.
                currentCoroutineContext().ensureActive()
                // A leftover file from an interrupted run is removed first. If it cannot be
                // deleted, the import stops rather than writing into it.
                if (temporary.exists() && !temporary.delete()) {
                    throw IllegalStateException(
                        "An interrupted library import could not be cleared. Restart the app and try again."
                    )
                }

                // The size test is cheap, so only a file of exactly snapshotBytes is hashed. A
                // wrong size or hash falls through to a fresh import that replaces the file.
                if (target.isFile && target.length() == manifest.snapshotBytes) {
                    val existingHash = hashFile(target) { progress ->
                        onProgress(
                            ImportProgress(
                                "Checking your offline library…",
                                progress
                            )
                        )
                    }
                    if (existingHash == manifest.snapshotSha256) {
                        onProgress(ImportProgress("Opening your offline library…"))
                        // Reuse passes deepCheck false because the whole-file hash already matches
                        // the manifest.
                        return VerifiedLibrary(target, verifyLibrary(target, manifest, existingHash, false))
                    }
                }

                // This requires 64 MiB of headroom on top of the snapshot. For example, 126976
                // + 67108864 = 67235840 bytes.
                val requiredFreeSpace = manifest.snapshotBytes + AppConfig.IMPORT_STORAGE_RESERVE_BYTES
                // StatFs is built on the target directory, so availableBytes is measured on the
                // filesystem that will hold both the temporary file and the target.
                if (StatFs(targetPath.absolutePath).availableBytes < requiredFreeSpace) {
                    throw IllegalStateException(
                        "Not enough free storage to prepare the offline library. Free at least 500 MB, then try again."
                    )
                }

                // The finally block deletes the temporary file on every exit. After a successful
                // rename that path no longer exists, so delete simply returns false.
                try {
                    val assetHash = expandAsset(temporary, manifest, onProgress)
                    onProgress(ImportProgress("Checking the offline library and search indexes…"))
                    // deepCheck is true here, so quick_check and the foreign key check run before
                    // this file can become the live database.
                    val report = verifyLibrary(temporary, manifest, assetHash, true)
                    // This is the last cancellation point. Once the rename runs, the new library
                    // is in place.
                    currentCoroutineContext().ensureActive()
                    // Os.rename replaces an existing target in one step on the same filesystem, so
                    // the target path holds either the old file or the complete verified one. A
                    // failure surfaces as ErrnoException.
                    Os.rename(temporary.absolutePath, target.absolutePath)
                    return VerifiedLibrary(target, report)
                } finally {
                    temporary.delete()
                }
            }
        }
    }

    /**
     * JSONObject getters throw JSONException for any missing or mistyped key, so a malformed
     * manifest fails here.
     */
    private fun readManifest(): LibraryManifest {
        val root = appContext.assets.open(AppConfig.DATABASE_MANIFEST_ASSET).bufferedReader().use {
            JSONObject(it.readText())
        }
        val countsJson = root.getJSONObject("counts")
        val tables = buildMap {
            countsJson.keys().forEach { key -> put(key, countsJson.getLong(key)) }
        }
        val manifest = LibraryManifest(
            snapshotBytes = root.getLong("snapshot_bytes"),
            snapshotSha256 = root.getString("snapshot_sha256"),
            compressedBytes = root.getLong("compressed_bytes"),
            compressedSha256 = root.getString("compressed_sha256"),
            sqliteUserVersion = root.getLong("sqlite_user_version"),
            counts = tables,
            metadataJson = root.getJSONObject("metadata").toString()
        )
        // The check requires the snapshot size, hash and schema version to equal AppConfig,
        // fts5_required to be true, the count keys to be exactly COUNTED_TABLES and no count to be
        // negative. Otherwise it throws IllegalStateException.
        check(
            manifest.snapshotBytes == AppConfig.EXPECTED_DATABASE_BYTES &&
                manifest.snapshotSha256 == AppConfig.EXPECTED_DATABASE_SHA256 &&
                manifest.sqliteUserVersion == AppConfig.EXPECTED_USER_VERSION &&
                root.getBoolean("fts5_required") &&
                tables.keys == COUNTED_TABLES &&
                tables.values.all { it >= 0L }
        ) { "This installation contains an unexpected offline library manifest." }
        return manifest
    }

    /**
     * Inflates and hashes in a single pass, so the asset is read only once. Returns the lowercase
     * hex SHA-256 of the bytes written.
     */
    private suspend fun expandAsset(
        temporary: File,
        manifest: LibraryManifest,
        onProgress: (ImportProgress) -> Unit
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        var written = 0L
        // Starting at -1 makes the first chunk always report progress, since any computed percent
        // is zero or more.
        var lastProgress = -1
        val progressTarget = manifest.snapshotBytes

        onProgress(ImportProgress("Preparing your offline library…", 0f))
        appContext.assets.open(AppConfig.DATABASE_ASSET).use { compressedStream ->
            GZIPInputStream(compressedStream, BUFFER_SIZE).use { inflater ->
                FileOutputStream(temporary).use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = inflater.read(buffer)
                        if (read < 0) break
                        written += read
                        // The size limit is checked before writing, so surplus bytes from an
                        // oversized stream never reach the file.
                        if (written > manifest.snapshotBytes) {
                            throw IllegalStateException(
                                "The offline library is larger than the expected snapshot."
                            )
                        }
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        // `progressTarget` is never zero because the manifest check pins it. The
                        // integer percent limits the callback to about 101 calls. For example,
                        // 63488 bytes written of 126976 gives 50.
                        val percent = (100 * written / progressTarget).toInt()
                        if (percent != lastProgress) {
                            lastProgress = percent
                            onProgress(
                                ImportProgress(
                                    "Preparing your offline library…",
                                    written.toFloat() / progressTarget
                                )
                            )
                        }
                    }
                    // sync forces the written bytes to storage before the file is verified and
                    // renamed.
                    output.fd.sync()
                }
            }
        }

        // A stream that ends early fails here, for example 100000 bytes written when 126976 are
        // expected.
        if (written != manifest.snapshotBytes) {
            throw IllegalStateException(
                "The offline library is incomplete. Reinstall the app using the original database asset."
            )
        }
        val sha = digest.digest().toHex()
        // The digest covers exactly the bytes written, which ties the temporary file's content to
        // the manifest hash.
        if (sha != manifest.snapshotSha256) {
            throw IllegalStateException(
                "The offline library failed its integrity check. Reinstall the app using the original database asset."
            )
        }
        return sha
    }

    /**
     * Hashes the file in BUFFER_SIZE chunks and reports a 0..1 fraction whenever the whole percent
     * changes.
     */
    private suspend fun hashFile(file: File, onProgress: (Float) -> Unit): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Coercing to at least 1 avoids division by zero for an empty file. The later coerceIn
        // keeps the reported fraction at most 1 if more bytes are read than the starting length.
        val expected = file.length().coerceAtLeast(1L)
        file.inputStream().buffered(BUFFER_SIZE).use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            var completed = 0L
            var lastPercent = -1
            while (true) {
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
                completed += read
                val percent = (100 * completed / expected).toInt()
                if (percent != lastPercent) {
                    lastPercent = percent
                    onProgress((completed.toFloat() / expected).coerceIn(0f, 1f))
                }
            }
        }
        return digest.digest().toHex()
    }

    /**
     * Checks schema version, optional integrity, content version, per-table row counts and two
     * search probes, throwing on the first mismatch.
     */
    private suspend fun verifyLibrary(
        file: File,
        manifest: LibraryManifest,
        expectedSnapshotHash: String,
        deepCheck: Boolean
    ): LibraryReport {
        val database = DatabaseAccess(file)
        val sqliteVersion = database.textValue("SELECT sqlite_version()")
        val userVersion = database.longValue("PRAGMA user_version")
        check(userVersion == manifest.sqliteUserVersion) {
            "The offline library has an unexpected SQLite schema version."
        }

        // The full SQLite and foreign key checks only run on a freshly expanded copy.
        if (deepCheck) {
            // quick_check yields the single value ok only when it finds no problems, so any other
            // text fails.
            val integrity = database.textValue("PRAGMA quick_check")
            check(integrity == "ok") { "The offline library failed the SQLite integrity check." }
            // foreign_key_check returns no rows when every reference resolves, so any first row
            // means a broken reference.
            val relationshipProblem = database.queryOneOrNull("PRAGMA foreign_key_check") { it.text(0) }
            check(relationshipProblem == null) {
                "The offline library contains an invalid record reference."
            }
        }

        val metadata = database.query("SELECT key,value FROM metadata") { row ->
            row.text("key") to row.text("value")
        }.toMap()
        // The stored value is parsed as JSON, so only a quoted JSON string equal to
        // EXPECTED_LIBRARY_VERSION passes. A missing key throws IOException instead.
        val contentVersion = JSONTokener(
            metadata["version"] ?: throw IOException("The offline library version is missing.")
        ).nextValue().let {
            check(it is String && it == AppConfig.EXPECTED_LIBRARY_VERSION) {
                "The offline library has an unexpected content version."
            }
            it
        }

        val counts = buildMap {
            COUNTED_TABLES.forEach { table ->
                currentCoroutineContext().ensureActive()
                // The interpolated table name always comes from the fixed COUNTED_TABLES set.
                // getValue finds every key because readManifest required the manifest keys to
                // equal that set.
                val count = database.longValue("SELECT count(*) FROM $table")
                check(count == manifest.counts.getValue(table)) {
                    "The offline library contains an unexpected number of records in $table."
                }
                put(table, count)
            }
        }

        // The probe uses an FTS5 prefix MATCH term plus the lowercase name for exact-match
        // ranking. A non-blank result shows both FTS5 and window functions work on this file.
        val medicineProbe = database.queryOneOrNull(
            MEDICINE_SEARCH_SQL,
            listOf("\"simvastatin\"*", "simvastatin")
        ) { it.text("name") }
        check(!medicineProbe.isNullOrBlank()) {
            "The medicine search index could not find its verification entry."
        }

        val diseaseProbe = database.queryOneOrNull(
            DISEASE_SEARCH_SQL,
            listOf("\"asthma\"*", "asthma")
        ) { it.text("name") }
        check(!diseaseProbe.isNullOrBlank()) {
            "The disease search index could not find its verification entry."
        }

        return LibraryReport(
            sqliteVersion = sqliteVersion,
            libraryVersion = contentVersion,
            userVersion = userVersion,
            snapshotSha256 = expectedSnapshotHash,
            tableCounts = counts,
            metadata = metadata,
            fts5AndWindowFunctionsVerified = true,
            medicineProbeName = medicineProbe,
            diseaseProbeName = diseaseProbe
        )
    }

    /**
     * Each byte is masked to 0..255 and printed as two lowercase hex digits, so byte -1 becomes
     * ff.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") {
        "%02x".format(it.toInt() and 0xff)
    }

    companion object {
        /**
         * 128 KiB, used for the gzip inflater and for every read buffer.
         */
        private const val BUFFER_SIZE = 128 * 1024

        /**
         * Being in the companion object, this mutex is shared by every LibraryInstaller in the
         * process.
         */
        private val installationMutex = Mutex()

        /**
         * These must match the manifest's count keys exactly. readManifest enforces that, and
         * verifyLibrary counts each of these tables.
         */
        private val COUNTED_TABLES = setOf(
            "medicine",
            "alias",
            "resolution",
            "evidence",
            "disease",
            "disease_alias",
            "disease_evidence",
            "class_evidence",
            "label_instruction"
        )

        /**
         * Numbers each medicine's matching aliases by length, name and id, then keeps one row per
         * medicine (n=1). A medicine whose lowercase name equals the second parameter ranks first,
         * then shorter and lexically earlier names. One name is returned.
         */
        private val MEDICINE_SEARCH_SQL = """
            WITH ranked AS (
                SELECT a.medicine_id,
                    row_number() OVER (
                        PARTITION BY a.medicine_id
                        ORDER BY length(a.name),a.name,a.id
                    ) AS n
                FROM alias_fts f JOIN alias a ON a.id=f.rowid
                WHERE alias_fts MATCH ?
            )
            SELECT m.name
            FROM ranked r JOIN medicine m ON m.id=r.medicine_id
            WHERE r.n=1
            ORDER BY CASE WHEN lower(m.name)=? THEN 0 ELSE 1 END,
                length(m.name),m.name,m.id
            LIMIT 1
        """.trimIndent()

        /**
         * The same ranking as the medicine query, applied to disease_fts, disease_alias and
         * disease.
         */
        private val DISEASE_SEARCH_SQL = """
            WITH ranked AS (
                SELECT a.disease_id,
                    row_number() OVER (
                        PARTITION BY a.disease_id
                        ORDER BY length(a.name),a.name,a.id
                    ) AS n
                FROM disease_fts f JOIN disease_alias a ON a.id=f.rowid
                WHERE disease_fts MATCH ?
            )
            SELECT d.name
            FROM ranked r JOIN disease d ON d.id=r.disease_id
            WHERE r.n=1
            ORDER BY CASE WHEN lower(d.name)=? THEN 0 ELSE 1 END,
                length(d.name),d.name,d.id
            LIMIT 1
        """.trimIndent()
    }
}
