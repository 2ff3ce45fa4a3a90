/*
 * Runs DictionaryRepository against the library that LibraryInstaller unpacks from the shipped
 * asset before every test. The tests pin down the search rules: every token must match, exact
 * names rank first, and aliases are kept. They also cover paging of groups, how a product reaches
 * its ingredients' records, which group keys a disease accepts, and the context lookup for one
 * evidence record. Every call is wrapped in runBlocking, so results are compared as plain values.
 */
package com.solsavan.drugdictionary

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DictionaryRepositoryTest {
    private lateinit var repository: DictionaryRepository

    /**
     * registerFreeSpace runs first so that the database directory reports free space before
     * install() unpacks the library there.
     */
    @Before fun installLibrary() {
        registerFreeSpace()
        repository = DictionaryRepository(runBlocking { LibraryInstaller(context).install() }.file)
    }

    private fun search(query: String) = runBlocking { repository.searchAll(query) }

    /**
     * single throws unless exactly one result has that name, so a duplicate or missing entry fails
     * the test as well.
     */
    private fun match(query: String, name: String) = search(query).items.single { it.name == name }

    /**
     * simva-20 splits into the tokens simva and 20, and both must match, which leaves one product.
     * A query made only of quotes, a star, brackets, a space and a hyphen gives an empty Page
     * rather than an index error.
     */
    @Test fun everyTokenMustMatchAndPunctuationNeverReachesTheIndex() {
        assertEquals(listOf("simvastatin 20 MG Oral Tablet"), search("simva-20").items.map { it.name })
        assertEquals(Page<NameMatch>(), search("\"*() -"))
    }

    /**
     * The exact name comes before the longer product name. Searching by an alias returns the entry
     * once, under its main name, with the alias it matched. A disease match carries its code
     * system and code.
     */
    @Test fun exactNamesRankFirstAndEachEntryKeepsItsBestAlias() {
        assertEquals(listOf("paracetamol", "paracetamol 500 MG Oral Tablet"), search("paracetamol").items.map { it.name })
        val byAlias = search("acetaminophen").items.single()
        assertEquals("paracetamol" to "acetaminophen", byAlias.name to byAlias.matchedName)
        val asthma = match("asthma", "asthma")
        assertEquals(Triple(LookupMode.DISEASES, "ICD-10", "J45"), Triple(asthma.mode, asthma.diseaseCodeSystem, asthma.diseaseCode))
    }

    /**
     * Groups come 30 to a page. With 32 instructions, the first call gives 30 with hasMore set.
     * Offset 30 then gives the last 2, hasMore false and page number 2.
     */
    @Test fun groupsPageWithHasMoreAndOffsets() = runBlocking<Unit> {
        val simvastatin = match("simvastatin", "simvastatin")
        val first = repository.groups(simvastatin, EvidenceSection.INSTRUCTIONS)
        assertEquals(30, first.items.size)
        assertTrue(first.hasMore)
        val second = repository.groups(simvastatin, EvidenceSection.INSTRUCTIONS, offset = 30)
        assertEquals(listOf("Instruction 31", "Instruction 32"), second.items.map { (it.key as ResultGroupKey.LabelInstructions).heading })
        assertFalse(second.hasMore)
        assertEquals(2, second.pageNumber)
    }

    /**
     * The tablet's disease groups come through its resolved ingredient, simvastatin. Its aliases
     * list the matched name before the product's own name.
     */
    @Test fun aProductReachesTheRecordsOfItsIngredients() = runBlocking<Unit> {
        val tablet = match("simva", "simvastatin 20 MG Oral Tablet")
        assertEquals(listOf("liver disease", "myopathy"), repository.groups(tablet, EvidenceSection.DISEASES).items.map { it.title })
        val details = repository.entryDetails(tablet)
        assertEquals(listOf("simvastatin"), details.resolvedIngredients.map { it.name })
        assertEquals(listOf("simvastatin 20mg tablet", "simvastatin 20 MG Oral Tablet"), details.aliases.items)
    }

    /**
     * A disease groups its records by medicine, here DiseaseMedicine(7). A medicine-partner key,
     * or the MEDICINES section on a disease, raises IllegalArgumentException instead of returning
     * an empty page.
     */
    @Test fun diseaseLookupsGroupByMedicineAndRefuseOtherKeys() = runBlocking<Unit> {
        val asthma = match("asthma", "asthma")
        val group = repository.groups(asthma).items.single()
        assertEquals(ResultGroupKey.DiseaseMedicine(7), group.key)
        assertEquals("ibuprofen", group.title)
        assertEquals(listOf("Sample passage: ibuprofen may worsen asthma."), repository.evidence(asthma, group.key).items.map { it.passage })
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.evidence(asthma, ResultGroupKey.MedicinePartner(7)) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.groups(asthma, EvidenceSection.MEDICINES) } }
    }

    /**
     * Evidence for partner key 3 lists record 2 before record 1. context() finds a product mapping
     * and an association for record 2 and neither for record 1, while qualifiers are read with the
     * record itself.
     */
    @Test fun contextFindsTheSubjectsProductMappingAndTheAssociation() = runBlocking<Unit> {
        val tablet = match("simva", "simvastatin 20 MG Oral Tablet")
        val records = repository.evidence(tablet, ResultGroupKey.MedicinePartner(3)).items
        assertEquals(listOf(2L, 1L), records.map { it.id })
        val mapped = repository.context(records[0])
        assertEquals(2L, mapped.productReference?.medicineId)
        assertEquals("clarithromycin", mapped.medrtAssociation?.toName)
        val plain = repository.context(records[1])
        assertNull(plain.productReference)
        assertNull(plain.medrtAssociation)
        assertNotNull(records[0].qualifiers)
    }

    /**
     * Id 99 is not in the sample library, so entryDetails throws IllegalStateException with a
     * message fit to show a person.
     */
    @Test fun aMissingEntryIsReported() {
        val gone = NameMatch(LookupMode.MEDICINES, 99, "gone", "gone")
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { repository.entryDetails(gone) } }
        assertEquals("The selected medicine is unavailable.", error.message)
    }
}
