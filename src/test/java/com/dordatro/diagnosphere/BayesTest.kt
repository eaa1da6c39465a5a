/*
 * Calls infer, resolveEntry and the loaded Knowledge directly, without the UI, to check how
 * entries resolve, which patterns rank first, how entered results remove patterns, and which
 * confidence text results. The run helper fills in fixed defaults for everything except symptoms,
 * regions and results.
 */
package com.dordatro.diagnosphere

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BayesTest {
    /**
     * The knowledge comes from the app Robolectric starts, so the same data the app uses is what
     * gets tested.
     */
    private val k = Knowledge.load(RuntimeEnvironment.getApplication())

    /**
     * Each symptom has to resolve against k.symptoms; the !! fails the test otherwise. Results
     * resolve against an empty catalog, so they become free-text entries. Severity is fixed at 4.
     */
    private fun run(vararg symptoms: String, regions: List<String> = emptyList(), results: List<String> = emptyList()) =
        infer(k, AnalysisInput(symptoms.map { resolveEntry(k.symptoms, it)!! }, emptyList(), emptyList(), "", "", 4,
            regions, emptyList(), results.map { resolveEntry(emptyList(), it)!! }), emptyMap())

    @Test
    fun resolveEntryPrefersExactMatchesAndSlugsCustomText() {
        val catalog = listOf(CatalogItem("chest_pain", "Chest pain", emptyList()), CatalogItem("pain", "Pain", listOf("ache")))
        // "  PAIN " trims and matches the label "Pain" exactly, so it wins over "Chest pain",
        // which also contains the word.
        assertEquals("pain", resolveEntry(catalog, "  PAIN ")!!.id)
        assertEquals("chest_pain", resolveEntry(catalog, "chest")!!.id)
        // The id is lowercased, each run of spaces becomes one underscore and "!" is dropped. The
        // label keeps its case and punctuation, with the spaces collapsed.
        assertEquals(Entry("custom:tingling_in_toes", "Tingling in Toes!", true), resolveEntry(catalog, "Tingling   in Toes!"))
        assertNull(resolveEntry(catalog, " a "))
        assertNull(resolveEntry(catalog, "z".repeat(61)))
    }

    @Test
    fun teachingTableRanksTheTextbookPatterns() {
        val cardiac = run("chest pain", "shortness of breath")
        assertEquals("cardiac_concern", cardiac.ranked.first().id)
        assertTrue(cardiac.safetyNotices.any { it.conditionId == "cardiac_concern" })
        assertEquals("uti", run("painful urination", "frequent urination", regions = listOf("Pelvis")).ranked.first().id)
    }

    @Test
    fun anEnteredResultKnocksItsPatternOut() {
        assertTrue(run("sore throat", "fever").ranked.any { it.id == "strep_throat" })
        // Entering a negative result as free text removes strep_throat from the ranking
        // altogether.
        assertTrue(run("sore throat", "fever", results = listOf("negative strep test")).ranked.none { it.id == "strep_throat" })
        val none = run("ear pain", results = listOf("no ear infection"))
        assertTrue(none.ranked.isEmpty())
        // When every matching pattern is removed, nothing is ranked and the reason text explains
        // the removal.
        assertTrue(none.confidenceReason, none.confidenceReason.startsWith("Every pattern that explained these symptoms was removed"))
    }

    @Test
    fun symptomsNoPatternListsGetTheNoFitReason() {
        // "tingling toes" resolves to a custom entry while "weight loss" matches a catalog item,
        // so the reason names both forms.
        val r = infer(k, AnalysisInput(listOf(resolveEntry(k.symptoms, "tingling toes")!!, resolveEntry(k.symptoms, "weight loss")!!),
            emptyList(), emptyList(), "", "", 4, emptyList(), emptyList()), emptyMap())
        assertTrue(r.ranked.isEmpty())
        assertEquals("Low", r.confidence)
        assertTrue(r.confidenceReason, r.confidenceReason.startsWith("No pattern explains tingling toes, Unplanned weight loss."))
        assertTrue(r.confidenceReason.contains("tingling toes is not in the teaching list"))
        assertTrue(r.safetyNotices.any { it.title == "Labs that sort blood or unplanned weight loss" })
    }

    @Test
    fun broadSymptomsAloneStayLowConfidence() {
        val r = run("fever", "cough")
        assertEquals("Low", r.confidence)
        assertTrue(r.confidenceReason.startsWith("The symptoms are ones many conditions share"))
        assertTrue(r.ranked.size > 1)
    }
}
