package com.dordatro.diagnosphere

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Needs the live-sources stand-in (stubs/MedicalApis.java), which scripts/test.sh starts. */
@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    private val k = Knowledge.load(RuntimeEnvironment.getApplication())
    private val apis = listOf("pubmed", "medlineplus", "cdc", "fda", "nih", "oap", "pmc", "jama", "niaid")

    /** One analysis as Explore runs it. */
    private fun analyse(symptom: String, sources: List<String>): ReportDoc = runBlocking {
        val symptoms = mutableStateOf(listOf(resolveEntry(k.symptoms, symptom)!!))
        val input = AnalysisInput(symptoms.value, emptyList(), emptyList(), "", "", 4, emptyList(), sources)
        var report: ReportDoc? = null
        runAnalysis(k, input, { report = it }, symptoms, mutableStateOf(true), mutableStateOf("Asking"))
        // Compose posts its state-change notice to the main looper; let it run before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
        report!!
    }

    @Test
    fun liveRecordsReachTheReportAndShiftTheRanking() {
        val live = analyse("wheezing", emptyList())
        val status = live.sources.associate { it.id to it.status }
        apis.forEach { assertEquals(it, "ok", status[it]) }
        assertEquals("link_only", status["mayo"])
        assertEquals("skipped", status["medengine"])
        val pubmed = live.sources.first { it.id == "pubmed" }.hits
        assertEquals("Recurrent wheezing after bronchiolitis and later asthma", pubmed.first().title)
        assertEquals("https://pubmed.ncbi.nlm.nih.gov/39000001/", pubmed.first().url)
        assertTrue(live.sources.first { it.id == "niaid" }.hits.single().snippet.contains("Linked papers PMID 39000001"))
        assertTrue(live.reasoning.contains("Live records came back from PubMed"))

        // The hits name acute bronchitis; without them its share is lower.
        val offline = analyse("wheezing", listOf("medengine"))
        fun share(r: ReportDoc) = r.ranked.first { it.id == "acute_bronchitis" }.posterior
        assertTrue(share(live) > share(offline))

        val none = analyse("zzqx tingle", apis)
        apis.forEach { id -> assertEquals(id, "empty", none.sources.first { it.id == id }.status) }
    }
}
