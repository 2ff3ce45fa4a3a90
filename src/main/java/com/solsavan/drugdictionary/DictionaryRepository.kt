/*
 * Answers dictionary lookups over a SQLite database with full-text alias tables: name searches
 * over medicines, diseases or both, entry details, and paged evidence grouped by partner medicine,
 * disease, drug class or label section. Every read goes through DatabaseAccess. SQL handed to
 * queryPage ends in LIMIT ? OFFSET ?, which the argument lists leave unfilled, so those
 * placeholders take queryPage's offset and limit. A typical flow runs search or searchAll to get a
 * NameMatch, then entryDetails, then groups for a section, then evidence for one group, then
 * context for one record. groups and evidence both build their SQL from the EvidenceSpec that
 * evidenceSpec picks, sharing its CTEs, joins, filter and bound parameters.
 */
package com.solsavan.drugdictionary

import java.io.File

/**
 * All queries go through the one DatabaseAccess passed in. Apart from it the repository holds no
 * mutable state, and each SQL text is either a companion constant or built per call.
 */
class DictionaryRepository(
    private val database: DatabaseAccess,
) {
    /**
     * Lets callers pass a database file directly, wrapping it in a new DatabaseAccess.
     */
    constructor(file: File) : this(DatabaseAccess(file))

    /**
     * Searches one lookup mode by alias name and returns at most one row per medicine or disease,
     * with the alias that matched best. The query is split into word tokens for the FTS MATCH,
     * while its trimmed whole form ranks exact and prefix hits.
     */
    suspend fun search(
        mode: LookupMode,
        query: String,
        offset: Int = 0,
        limit: Int = AppConfig.PAGE_SIZE,
    ): Page<NameMatch> {
        // Bad paging or an over-long query fails with IllegalArgumentException before any SQL
        // runs; limit must lie in 1..100.
        require(offset >= 0)
        require(limit in 1..100)
        require(query.length <= AppConfig.MAX_SEARCH_LENGTH)
        // Only runs of letters, digits and underscores survive, so punctuation and quotes never
        // reach the FTS expression; for example co-trimoxazole 80mg yields co, trimoxazole and
        // 80mg, and the match becomes "co"* AND "trimoxazole"* AND "80mg"*.
        val tokens = words.findAll(query).map { it.value }.toList()
        // A query with no word characters, such as dashes or blanks, returns a Page built only
        // from offset and limit, without touching the database.
        if (tokens.isEmpty()) return Page(offset = offset, limit = limit)
        // Every token becomes a quoted FTS prefix term, all of which must match.
        val match = tokens.joinToString(" AND ") { "\"$it\"*" }
        val trimmed = query.trim()
        // Arguments fill placeholders in order. The trimmed text comes first, for the exact-name
        // rank. For medicines a LIKE prefix pattern comes next, while diseases get the trimmed
        // text again for their second exact-name test. The FTS expression comes last.
        val arguments = listOf(
            trimmed,
            if (mode == LookupMode.MEDICINES) "$trimmed%" else trimmed,
            match,
        )
        val sql = if (mode == LookupMode.MEDICINES) medicineSearchSql else diseaseSearchSql
        return database.queryPage(
            sql = sql,
            arguments = arguments,
            offset = offset,
            limit = limit,
        ) { row ->
            if (mode == LookupMode.MEDICINES) {
                // The medicine query selects m.* plus matched_name, so the unprefixed reader fits
                // these rows.
                val medicine = readMedicine(row)
                NameMatch(
                    mode = mode,
                    id = medicine.id,
                    name = medicine.name,
                    matchedName = row.text("matched_name"),
                    conceptType = medicine.conceptType,
                    strength = medicine.strength,
                    doseForm = medicine.doseForm,
                )
            } else {
                // Disease rows come straight from the matches CTE, which carries the d.* columns
                // plus matched_name.
                val disease = readDisease(row)
                NameMatch(
                    mode = mode,
                    id = disease.id,
                    name = disease.name,
                    matchedName = row.text("matched_name"),
                    diseaseCode = disease.code,
                    diseaseCodeSystem = disease.codeSystem,
                )
            }
        }
    }

    /**
     * Searches medicines and diseases together in one ranked list, with the same validation and
     * tokenising as search. Each side keeps its best alias per entry, and a kind column tells the
     * reader which LookupMode a row belongs to; columns that don't apply to that kind come back
     * null.
     */
    suspend fun searchAll(
        query: String,
        offset: Int = 0,
        limit: Int = AppConfig.PAGE_SIZE,
    ): Page<NameMatch> {
        require(offset >= 0)
        require(limit in 1..100)
        require(query.length <= AppConfig.MAX_SEARCH_LENGTH)

        val tokens = words.findAll(query).map { it.value }.toList()
        if (tokens.isEmpty()) return Page(offset = offset, limit = limit)

        val match = tokens.joinToString(" AND ") { "\"$it\"*" }
        // The trimmed query is both the exact-name argument and the base of the LIKE prefix.
        // Backslashes are escaped before % and _, so the backslashes added for those are not
        // doubled; for example 50%_a becomes 50\%\_a% and matches only names starting with the
        // literal text 50%_a.
        val trimmed = query.trim()
        // LIKE wildcards in the query are escaped so the prefix matches literally.
        val escapedPrefix =
            trimmed
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_") + "%"

        // The three arguments repeat because the medicine and the disease CTEs each need the exact
        // text, the escaped prefix and the FTS expression, in that order.
        return database.queryPage(
            sql = combinedSearchSql,
            arguments = listOf(
                trimmed, escapedPrefix, match,
                trimmed, escapedPrefix, match,
            ),
            offset = offset,
            limit = limit,
        ) { row ->
            NameMatch(
                mode = if (row.text("kind") == "medicine") {
                    // Any kind other than the literal medicine is read as a disease; the SQL only
                    // emits medicine and disease.
                    LookupMode.MEDICINES
                } else {
                    LookupMode.DISEASES
                },
                id = row.long("id"),
                name = row.text("name"),
                matchedName = row.text("matched_name"),
                conceptType = row.textOrNull("concept_type"),
                strength = row.textOrNull("strength"),
                doseForm = row.textOrNull("dose_form"),
                diseaseCode = row.textOrNull("code"),
                diseaseCodeSystem = row.textOrNull("code_system"),
            )
        }
    }

    /**
     * Loads one medicine by id from whatever queryOneOrNull yields; entryDetails treats a null
     * result as an unavailable entry.
     */
    suspend fun medicine(id: Long): MedicineRecord? =
        database.queryOneOrNull(
            sql = "SELECT * FROM medicine WHERE id=?",
            arguments = listOf(id),
            reader = { readMedicine(it) },
        )

    /**
     * Disease counterpart of medicine, read with readDisease, which reads code and code_system as
     * non-null text.
     */
    suspend fun disease(id: Long): DiseaseRecord? =
        database.queryOneOrNull(
            sql = "SELECT * FROM disease WHERE id=?",
            arguments = listOf(id),
            reader = { readDisease(it) },
        )

    /**
     * Pages the alias names of a medicine or disease, shortest first. Name and id break ties, so
     * pages stay stable across offsets. Unlike search, offset and limit are not checked here.
     */
    suspend fun aliases(
        match: NameMatch,
        offset: Int = 0,
        limit: Int = AppConfig.PAGE_SIZE,
    ): Page<String> {
        // Table and column come only from these fixed literals, never from caller text, and the
        // mode picks both together.
        val table = if (match.mode == LookupMode.MEDICINES) {
            "alias"
        } else {
            "disease_alias"
        }
        val column = if (match.mode == LookupMode.MEDICINES) {
            "medicine_id"
        } else {
            "disease_id"
        }
        return database.queryPage(
            sql =
                "SELECT name FROM $table " +
                    "WHERE $column=? ORDER BY length(name),name,id LIMIT ? OFFSET ?",
            arguments = listOf(match.id),
            offset = offset,
            limit = limit,
        ) { it.text("name") }
    }

    /**
     * Builds the detail view by reloading the entry, so the returned NameMatch carries current
     * database fields while keeping the caller's matchedName. An id with no row throws
     * IllegalStateException.
     */
    suspend fun entryDetails(
        match: NameMatch,
        aliasOffset: Int = 0,
        limit: Int = AppConfig.PAGE_SIZE,
    ): EntryDetails {
        // Diseases get no ingredients and no product reference, so those parts stay empty and
        // null.
        if (match.mode == LookupMode.DISEASES) {
            val disease = disease(match.id)
                ?: throw IllegalStateException("The selected disease is unavailable.")
            val canonical =
                NameMatch(
                    mode = match.mode,
                    id = disease.id,
                    name = disease.name,
                    matchedName = match.matchedName,
                    diseaseCode = disease.code,
                    diseaseCodeSystem = disease.codeSystem,
                )
            return EntryDetails(
                match = canonical,
                aliases = aliases(canonical, aliasOffset, limit),
                resolvedIngredients = emptyList(),
                productReference = null,
            )
        }

        val medicine = medicine(match.id)
            ?: throw IllegalStateException("The selected medicine is unavailable.")
        val canonical =
            NameMatch(
                mode = match.mode,
                id = medicine.id,
                name = medicine.name,
                matchedName = match.matchedName,
                conceptType = medicine.conceptType,
                strength = medicine.strength,
                doseForm = medicine.doseForm,
            )
        // Resolved ingredients are the medicine rows linked through resolution, sorted
        // case-insensitively by name with id as tie-breaker.
        val ingredients =
            database.query(
                sql =
                    "SELECT m.* FROM resolution r JOIN medicine m ON m.id=r.ingredient_id\n" +
                        "WHERE r.medicine_id=? ORDER BY m.name COLLATE NOCASE,m.id",
                arguments = listOf(medicine.id),
                reader = { readMedicine(it) },
            )
        // Aliases are paged with aliasOffset, while the ingredient list is returned whole.
        return EntryDetails(
            match = canonical,
            aliases = aliases(canonical, aliasOffset, limit),
            resolvedIngredients = ingredients,
            productReference = productReference(medicine.id),
        )
    }

    /**
     * Pages evidence groups for one section, each summarising every record that shares a group
     * key. The default section follows the mode, and a disease match accepts only DISEASES because
     * evidenceSpec requires it.
     */
    suspend fun groups(
        match: NameMatch,
        section: EvidenceSection =
            if (match.mode == LookupMode.DISEASES) {
                EvidenceSection.DISEASES
            } else {
                EvidenceSection.MEDICINES
            },
        offset: Int = 0,
        limit: Int = AppConfig.PAGE_SIZE,
    ): Page<ResultGroup> {
        val spec = evidenceSpec(match, section)
        // keyFrom names the grouping columns as projected into records, for example
        // class_system,class_code for classes.
        val keyFrom = spec.keyColumns.joinToString(",")
        // Adding set_id and label_version to the key lets label_row=1 mark the first record of
        // each distinct label within a group. For instructions the key already holds both, so
        // distinct leaves set_id,label_version,heading.
        val partitionBy = (spec.keyColumns + listOf("set_id", "label_version"))
            .distinct()
            .joinToString(",")
        // distinct drops expressions already in the key projection, such as e.set_id and
        // e.label_version for instructions, so records has no duplicate column names.
        val recordProjection = (
            spec.keyProjection +
                listOf("e.id", "e.set_id", "e.label_version", "e.label_date") +
                "${spec.titleSql} AS title"
            ).distinct().joinToString(",")
        // The section's own CTEs come first because records reads from fromSql, which may join
        // scope or pair_matches defined there.
        val ctes =
            spec.ctes + listOf(
                """
                records AS (
                    SELECT $recordProjection FROM ${spec.fromSql} WHERE ${spec.whereSql}
                )
                """.trimIndent(),
                """
                ranked AS (
                    SELECT *,
                        row_number() OVER (
                            PARTITION BY $keyFrom ORDER BY label_date DESC,id
                        ) AS group_row,
                        row_number() OVER (
                            PARTITION BY $partitionBy ORDER BY id
                        ) AS label_row
                    FROM records
                )
                """.trimIndent(),
            )
        // Instruction groups list the newest labels first. Other groups sort by title, ignoring
        // case, with the key columns keeping equal titles in a fixed order.
        val orderBy =
            if (section == EvidenceSection.INSTRUCTIONS) {
                "newest_date DESC,set_id,first_id"
            } else {
                "title COLLATE NOCASE,$keyFrom"
            }
        // Each group takes its title, newest_date and first_id from group_row 1: its newest record
        // by label_date, with the lowest id on ties. record_count counts all records and
        // label_count counts distinct labels, so three records from labels A, A and B give 3 and
        // 2. Only spec.parameters are bound here, ahead of the paging placeholders.
        return database.queryPage(
            sql =
                withClause(ctes) +
                    """
                    SELECT $keyFrom,
                        max(CASE WHEN group_row=1 THEN title END) AS title,
                        count(*) AS record_count,
                        sum(CASE WHEN label_row=1 THEN 1 ELSE 0 END) AS label_count,
                        max(CASE WHEN group_row=1 THEN label_date END) AS newest_date,
                        max(CASE WHEN group_row=1 THEN id END) AS first_id
                    FROM ranked GROUP BY $keyFrom
                    ORDER BY $orderBy LIMIT ? OFFSET ?
                    """.trimIndent(),
            arguments = spec.parameters,
            offset = offset,
            limit = limit,
        ) { row ->
            ResultGroup(
                key = readGroupKey(row, match.mode, section),
                title =
                    if (section == EvidenceSection.INSTRUCTIONS) {
                        // An instruction label with a null or blank title falls back to the fixed
                        // text Medicine label.
                        row.textOrNull("title")?.takeIf(String::isNotBlank) ?: "Medicine label"
                    } else {
                        row.text("title")
                    },
                sourceRecordCount = row.long("record_count"),
                sourceLabelCount = row.long("label_count"),
            )
        }
    }

    /**
     * Pages the records behind one group from groups, newest label date first. The spec filter is
     * reapplied and narrowed by a condition on the key, so only records that the group summarised
     * come back.
     */
    suspend fun evidence(
        match: NameMatch,
        key: ResultGroupKey,
        offset: Int = 0,
        limit: Int = AppConfig.PAGE_SIZE,
    ): Page<EvidenceRecord> {
        // A DiseaseMedicine key must come with a disease match and every other key with a medicine
        // match; a mismatch throws IllegalArgumentException.
        require((match.mode == LookupMode.DISEASES) == (key is ResultGroupKey.DiseaseMedicine)) {
            "The evidence group does not belong to this lookup mode."
        }
        val spec = evidenceSpec(match, key.section)
        val parameters: List<Any?>
        val where: String
        // Each key type filters on the columns its group was built from. Its values go after
        // spec.parameters because the spec's placeholders sit earlier in the SQL text, in the CTEs
        // or the spec filter.
        when (key) {
            is ResultGroupKey.MedicinePartner -> {
                parameters = listOf(key.medicineId)
                where = "p.partner_id=?"
            }
            is ResultGroupKey.DiseasePartner -> {
                parameters = listOf(key.diseaseId)
                where = "e.disease_id=?"
            }
            is ResultGroupKey.DiseaseMedicine -> {
                parameters = listOf(key.medicineId)
                where = "e.subject_id=?"
            }
            is ResultGroupKey.DrugClass -> {
                parameters = listOf(key.system, key.code)
                where = "e.class_system=? AND e.class_code=?"
            }
            is ResultGroupKey.LabelInstructions -> {
                // IS is null-safe equality in SQLite, so a group whose set_id, version or heading
                // is null still finds its records.
                parameters = listOf(key.setId, key.labelVersion, key.heading)
                where = "e.set_id IS ? AND e.label_version IS ? AND e.heading IS ?"
            }
        }
        // Class and instruction specs have no target columns, so the leading comma is added only
        // when there is something to select.
        val targetProjection =
            if (spec.targetColumns.isBlank()) "" else ",${spec.targetColumns}"
        // e.* supplies subject_id, target_id and the evidence fields, while the aliased subject
        // and target columns give readMedicine its prefixed names.
        return database.queryPage(
            sql =
                withClause(spec.ctes) +
                    """
                    SELECT e.*,$subjectColumns$targetProjection
                    FROM ${spec.fromSql}
                    WHERE (${spec.whereSql}) AND ($where)
                    ORDER BY e.label_date DESC,e.id LIMIT ? OFFSET ?
                    """.trimIndent(),
            arguments = spec.parameters + parameters,
            offset = offset,
            limit = limit,
        ) { row -> readEvidence(row, spec.section) }
    }

    /**
     * Combines a record with the medrt_association row whose identity equals its evidenceIdentity
     * and with the product reference of its subject medicine; either may be null.
     */
    suspend fun context(record: EvidenceRecord): EvidenceContext {
        val association =
            database.queryOneOrNull(
                sql = "SELECT * FROM medrt_association WHERE identity=?",
                arguments = listOf(record.evidenceIdentity),
                reader = { row ->
                    MedrtAssociation(
                        identity = row.text("identity"),
                        predicate = row.text("predicate"),
                        fromSystem = row.text("from_system"),
                        fromCode = row.text("from_code"),
                        fromName = row.text("from_name"),
                        toSystem = row.text("to_system"),
                        toCode = row.text("to_code"),
                        toName = row.text("to_name"),
                        qualifiersJson = row.text("qualifiers_json"),
                        xml = row.text("xml"),
                    )
                },
            )
        return EvidenceContext(
            evidence = record,
            productReference = productReference(record.subject.id),
            medrtAssociation = association,
        )
    }

    /**
     * Looks up the label product reference stored for one medicine id, for entryDetails and
     * context.
     */
    private suspend fun productReference(medicineId: Long): LabelProductReference? =
        database.queryOneOrNull(
            sql = "SELECT * FROM label_product_reference WHERE medicine_id=?",
            arguments = listOf(medicineId),
            reader = { row ->
                LabelProductReference(
                    medicineId = row.long("medicine_id"),
                    componentsJson = row.text("components_json"),
                    mappingReason = row.text("mapping_reason"),
                )
            },
        )

    /**
     * Maps a match and section to SQL: which tables join under alias e, how rows are restricted,
     * what they group by and how groups are titled. Medicine matches widen to a scope of the
     * medicine plus its resolved ingredients.
     */
    private fun evidenceSpec(
        match: NameMatch,
        section: EvidenceSection,
    ): EvidenceSpec {
        // A disease match has one view, evidence for that disease grouped by subject medicine, so
        // any other section fails the require check.
        if (match.mode == LookupMode.DISEASES) {
            require(section == EvidenceSection.DISEASES)
            return EvidenceSpec(
                section = section,
                ctes = emptyList(),
                fromSql =
                    "disease_evidence e JOIN medicine s ON s.id=e.subject_id " +
                        "JOIN disease d ON d.id=e.disease_id",
                whereSql = "e.disease_id=?",
                parameters = listOf(match.id),
                keyProjection = listOf("e.subject_id AS medicine_id"),
                keyColumns = listOf("medicine_id"),
                titleSql = "s.name",
                targetColumns = diseaseTargetColumns,
            )
        }
        // Both placeholders of the scope CTE take the selected medicine id.
        val scope = listOf(match.id, match.id)
        return when (section) {
            // whereSql is 1=1 because the pair_matches join already limits rows to evidence
            // crossing the scope boundary; the title is the name on whichever side of the row is
            // the partner.
            EvidenceSection.MEDICINES ->
                EvidenceSpec(
                    section = section,
                    ctes = listOf(scopeCte, pairMatchesCte),
                    fromSql =
                        "evidence e JOIN pair_matches p ON p.id=e.id " +
                            "JOIN medicine s ON s.id=e.subject_id " +
                            "JOIN medicine t ON t.id=e.target_id",
                    whereSql = "1=1",
                    parameters = scope,
                    keyProjection = listOf("p.partner_id AS medicine_id"),
                    keyColumns = listOf("medicine_id"),
                    titleSql =
                        "CASE WHEN p.partner_id=e.subject_id THEN s.name ELSE t.name END",
                    targetColumns = medicineTargetColumns,
                )
            // Disease evidence for any scope member, grouped per disease.
            EvidenceSection.DISEASES ->
                EvidenceSpec(
                    section = section,
                    ctes = listOf(scopeCte),
                    fromSql =
                        "disease_evidence e JOIN medicine s ON s.id=e.subject_id " +
                            "JOIN disease d ON d.id=e.disease_id",
                    whereSql = "e.subject_id IN (SELECT id FROM scope)",
                    parameters = scope,
                    keyProjection = listOf("e.disease_id"),
                    keyColumns = listOf("disease_id"),
                    titleSql = "d.name",
                    targetColumns = diseaseTargetColumns,
                )
            // Class rows carry their own name, code and system, so no target join or target
            // columns are needed.
            EvidenceSection.CLASSES ->
                EvidenceSpec(
                    section = section,
                    ctes = listOf(scopeCte),
                    fromSql = "class_evidence e JOIN medicine s ON s.id=e.subject_id",
                    whereSql = "e.subject_id IN (SELECT id FROM scope)",
                    parameters = scope,
                    keyProjection = listOf("e.class_system", "e.class_code"),
                    keyColumns = listOf("class_system", "class_code"),
                    titleSql = "e.class_name",
                )
            // An instruction group is one heading of one label version, titled by the label title,
            // which groups replaces when null or blank.
            EvidenceSection.INSTRUCTIONS ->
                EvidenceSpec(
                    section = section,
                    ctes = listOf(scopeCte),
                    fromSql =
                        "label_instruction e JOIN medicine s ON s.id=e.subject_id",
                    whereSql = "e.subject_id IN (SELECT id FROM scope)",
                    parameters = scope,
                    keyProjection =
                        listOf("e.set_id", "e.label_version", "e.heading"),
                    keyColumns =
                        listOf("set_id", "label_version", "heading"),
                    titleSql = "e.label_title",
                )
        }
    }

    /**
     * Rebuilds a group key from a grouped row. Column names follow the spec's keyColumns for the
     * same section and mode, with medicine_id standing for e.subject_id in the disease-mode case.
     */
    private fun readGroupKey(
        row: DatabaseRow,
        mode: LookupMode,
        section: EvidenceSection,
    ): ResultGroupKey =
        when (section) {
            EvidenceSection.MEDICINES ->
                ResultGroupKey.MedicinePartner(row.long("medicine_id"))
            EvidenceSection.DISEASES ->
                if (mode == LookupMode.DISEASES) {
                    ResultGroupKey.DiseaseMedicine(row.long("medicine_id"))
                } else {
                    ResultGroupKey.DiseasePartner(row.long("disease_id"))
                }
            EvidenceSection.CLASSES ->
                ResultGroupKey.DrugClass(
                    system = row.text("class_system"),
                    code = row.text("class_code"),
                )
            EvidenceSection.INSTRUCTIONS ->
                ResultGroupKey.LabelInstructions(
                    setId = row.textOrNull("set_id"),
                    labelVersion = row.textOrNull("label_version"),
                    heading = row.textOrNull("heading"),
                )
        }

    /**
     * The prefix picks evidence columns such as subject_name; subject_id and target_id already
     * carry that prefix as raw evidence columns.
     */
    private fun readMedicine(row: DatabaseRow, prefix: String = ""): MedicineRecord =
        MedicineRecord(
            id = row.long("${prefix}id"),
            name = row.text("${prefix}name"),
            conceptType = row.textOrNull("${prefix}concept_type"),
            strength = row.textOrNull("${prefix}strength"),
            doseForm = row.textOrNull("${prefix}dose_form"),
        )

    /**
     * Reads a disease from unaliased columns, as in the disease search rows.
     */
    private fun readDisease(row: DatabaseRow): DiseaseRecord =
        DiseaseRecord(
            id = row.long("id"),
            name = row.text("name"),
            code = row.text("code"),
            codeSystem = row.text("code_system"),
        )

    /**
     * Maps an evidence row to an EvidenceRecord whose target depends on the section; the column
     * names assume the select list built in evidence.
     */
    private fun readEvidence(
        row: DatabaseRow,
        section: EvidenceSection,
    ): EvidenceRecord =
        EvidenceRecord(
            id = row.long("id"),
            section = section,
            subject = readMedicine(row, "subject_"),
            target =
                when (section) {
                    EvidenceSection.MEDICINES ->
                        EvidenceTarget.Medicine(readMedicine(row, "target_"))
                    EvidenceSection.DISEASES ->
                        EvidenceTarget.Disease(
                            DiseaseRecord(
                                id = row.long("disease_id"),
                                name = row.text("disease_name"),
                                code = row.text("disease_code"),
                                codeSystem = row.text("disease_code_system"),
                            ),
                        )
                    EvidenceSection.CLASSES ->
                        EvidenceTarget.DrugClass(
                            name = row.text("class_name"),
                            code = row.text("class_code"),
                            system = row.text("class_system"),
                            predicate = row.text("predicate"),
                        )
                    // Instruction rows have no separate target; their content lives in passage and
                    // the label fields.
                    EvidenceSection.INSTRUCTIONS -> EvidenceTarget.LabelInstructions
                },
            passage = row.text("passage"),
            contextJson = row.text("context_json"),
            labelTitle = row.textOrNull("label_title"),
            labeler = row.textOrNull("labeler"),
            setId = row.textOrNull("set_id"),
            labelVersion = row.textOrNull("label_version"),
            labelDate = row.textOrNull("label_date"),
            heading = row.textOrNull("heading"),
            sourceUrl = row.textOrNull("source_url"),
            sourceSha256 = row.textOrNull("source_sha256"),
            retrievedAt = row.textOrNull("retrieved_at"),
            qualifiers = row.textOrNull("qualifiers"),
            evidenceIdentity = row.text("evidence_identity"),
            reviewStatus = row.text("review_status"),
            origin = row.text("origin"),
        )

    /**
     * Returns an empty prefix when there are no CTEs, so the SQL starts at SELECT. List order is
     * kept, which lets pair_matches refer to scope defined before it.
     */
    private fun withClause(ctes: List<String>): String =
        if (ctes.isEmpty()) {
            ""
        } else {
            "WITH ${ctes.joinToString(",\n")}\n"
        }

    /**
     * parameters must follow the order of their placeholders across ctes and then whereSql;
     * keyColumns are the names keyProjection yields after aliasing.
     */
    private data class EvidenceSpec(
        val section: EvidenceSection,
        val ctes: List<String>,
        val fromSql: String,
        val whereSql: String,
        val parameters: List<Any?>,
        val keyProjection: List<String>,
        val keyColumns: List<String>,
        val titleSql: String,
        val targetColumns: String = "",
    )

    companion object {
        /**
         * No quote character can match, so a token can never close its quoted FTS prefix term
         * early.
         */
        private val words = Regex("""[\p{L}\p{N}_]+""")

        /**
         * Ranks each alias hit 0 for a case-insensitive exact name, 1 for a LIKE prefix, 2
         * otherwise, and keeps the best alias per medicine. Within a rank, ingredient concepts
         * come before others, then shorter names.
         */
        private val medicineSearchSql =
            """
            WITH matches AS (
                SELECT a.medicine_id,a.name AS matched_name,
                    CASE WHEN lower(a.name)=lower(?) THEN 0
                        WHEN lower(a.name) LIKE lower(?) THEN 1 ELSE 2 END AS rank
                FROM alias_fts f JOIN alias a ON a.id=f.rowid
                WHERE alias_fts MATCH ?
            ), ranked AS (
                SELECT *,row_number() OVER (
                    PARTITION BY medicine_id
                    ORDER BY rank,length(matched_name),matched_name
                ) AS n FROM matches
            )
            SELECT m.*,r.matched_name FROM ranked r
            JOIN medicine m ON m.id=r.medicine_id WHERE r.n=1
            ORDER BY r.rank,
                CASE WHEN m.concept_type IN ('INGREDIENT','IN') THEN 0 ELSE 1 END,
                length(m.name),m.name,m.id
            LIMIT ? OFFSET ?
            """.trimIndent()

        /**
         * Only exact versus other ranks apply here. The exact test appears twice, once for rank
         * and once inside row_number, which is why search passes the trimmed text twice.
         */
        private val diseaseSearchSql =
            """
            WITH matches AS (
                SELECT d.*,a.name AS matched_name,
                    CASE WHEN lower(a.name)=lower(?) THEN 0 ELSE 1 END AS rank,
                    row_number() OVER (
                        PARTITION BY d.id
                        ORDER BY CASE WHEN lower(a.name)=lower(?) THEN 0 ELSE 1 END,
                            length(a.name),a.name,a.id
                    ) AS n
                FROM disease_fts f JOIN disease_alias a ON a.id=f.rowid
                JOIN disease d ON d.id=a.disease_id WHERE disease_fts MATCH ?
            )
            SELECT * FROM matches WHERE n=1
            ORDER BY rank,length(name),name,id LIMIT ? OFFSET ?
            """.trimIndent()

        /**
         * Ranks medicines and diseases side by side and merges them with UNION ALL, padding absent
         * columns with NULL so both branches have the same shape. ESCAPE '\' makes the escaped %
         * and _ from searchAll literal. Ties fall to case-insensitive name, then kind, then id.
         */
        private val combinedSearchSql =
            """
            WITH medicine_matches AS (
                SELECT a.medicine_id,a.name AS matched_name,a.id AS alias_id,
                    CASE WHEN lower(a.name)=lower(?) THEN 0
                        WHEN lower(a.name) LIKE lower(?) ESCAPE '\' THEN 1 ELSE 2 END AS rank
                FROM alias_fts f JOIN alias a ON a.id=f.rowid
                WHERE alias_fts MATCH ?
            ), medicine_ranked AS (
                SELECT *,row_number() OVER (
                    PARTITION BY medicine_id
                    ORDER BY rank,length(matched_name),matched_name,alias_id
                ) AS n FROM medicine_matches
            ), disease_matches AS (
                SELECT a.disease_id,a.name AS matched_name,a.id AS alias_id,
                    CASE WHEN lower(a.name)=lower(?) THEN 0
                        WHEN lower(a.name) LIKE lower(?) ESCAPE '\' THEN 1 ELSE 2 END AS rank
                FROM disease_fts f JOIN disease_alias a ON a.id=f.rowid
                WHERE disease_fts MATCH ?
            ), disease_ranked AS (
                SELECT *,row_number() OVER (
                    PARTITION BY disease_id
                    ORDER BY rank,length(matched_name),matched_name,alias_id
                ) AS n FROM disease_matches
            ), combined AS (
                SELECT 'medicine' AS kind,m.id,m.name,r.matched_name,r.rank,
                    m.concept_type,m.strength,m.dose_form,
                    NULL AS code,NULL AS code_system
                FROM medicine_ranked r JOIN medicine m ON m.id=r.medicine_id WHERE r.n=1
                UNION ALL
                SELECT 'disease' AS kind,d.id,d.name,r.matched_name,r.rank,
                    NULL AS concept_type,NULL AS strength,NULL AS dose_form,
                    d.code,d.code_system
                FROM disease_ranked r JOIN disease d ON d.id=r.disease_id WHERE r.n=1
            )
            SELECT * FROM combined
            ORDER BY rank,length(name),name COLLATE NOCASE,kind,id
            LIMIT ? OFFSET ?
            """.trimIndent()

        /**
         * The selected medicine plus its resolved ingredients; UNION drops repeats, so an id
         * listed twice appears once.
         */
        private val scopeCte = """
            scope(id) AS (
                SELECT ? UNION
                SELECT ingredient_id FROM resolution WHERE medicine_id=?
            )
        """.trimIndent()

        /**
         * Keeps evidence rows with exactly one side inside the scope and names the outside side as
         * partner; rows linking two scope members are dropped. No row can meet both branches, so
         * UNION ALL adds no repeats.
         */
        private val pairMatchesCte = """
            pair_matches AS (
                SELECT id,target_id AS partner_id FROM evidence
                WHERE subject_id IN (SELECT id FROM scope)
                    AND target_id NOT IN (SELECT id FROM scope)
                UNION ALL
                SELECT id,subject_id AS partner_id FROM evidence
                WHERE target_id IN (SELECT id FROM scope)
                    AND subject_id NOT IN (SELECT id FROM scope)
            )
        """.trimIndent()

        /**
         * Prefixed subject columns that readMedicine reads with the subject_ prefix.
         */
        private val subjectColumns = """
            s.name AS subject_name,s.concept_type AS subject_concept_type,
            s.strength AS subject_strength,s.dose_form AS subject_dose_form
        """.trimIndent()

        /**
         * Prefixed target columns that readMedicine reads with the target_ prefix for medicine
         * evidence.
         */
        private val medicineTargetColumns = """
            t.name AS target_name,t.concept_type AS target_concept_type,
            t.strength AS target_strength,t.dose_form AS target_dose_form
        """.trimIndent()

        /**
         * Disease fields under the disease_ names that readEvidence reads for disease targets.
         */
        private val diseaseTargetColumns = """
            d.name AS disease_name,d.code AS disease_code,
            d.code_system AS disease_code_system
        """.trimIndent()
    }
}
