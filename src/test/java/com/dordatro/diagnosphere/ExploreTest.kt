/*
 * Drives the real activity through AppDriver to check how symptom entry, suggestion chips, the
 * busy state during analysis and every section of the finished report look on screen. One test
 * redirects HTTPS to a local socket that never answers, so the busy state lasts long enough to
 * observe.
 */
package com.dordatro.diagnosphere

import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    private val symptoms = "Symptoms"

    @Test
    fun typedFindingsAreSuggestedResolvedAndRemovable() {
        val app = AppDriver().accept()
        app.type(symptoms, "stiff")
        app.click("Stiff neck")
        assertTrue(app.shows("Stiff neck ✕"))

        // A one-character entry is rejected, and no chip is made for it.
        app.enter(symptoms, "x")
        assertTrue(app.shows("Enter 2 to 60 characters."))
        assertFalse(app.texts().any { it.startsWith("x ✕") })

        app.enter(symptoms, "tingling toes")
        // "advil" resolves to the catalog's Ibuprofen item, so the chip shows the catalog label
        // rather than the typed text.
        app.enter("Medications", "advil")
        app.enter("Test results you have (e.g. negative strep test)", "negative strep test")
        listOf("tingling toes ✕", "Ibuprofen ✕", "negative strep test ✕").forEach { assertTrue(it, app.shows(it)) }

        app.click("Stiff neck ✕")
        assertFalse(app.shows("Stiff neck ✕"))
    }

    @Test
    fun analyseShowsBusyWhileSourcesAnswerThenTheReport() {
        val app = AppDriver().accept()
        app.click("Analyse")
        assertTrue(app.shows("Add at least one symptom"))

        // A proxy that accepts and never answers keeps the live sources waiting.
        val silent = ServerSocket(0)
        val port = System.getProperty("https.proxyPort")
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", silent.localPort.toString())
        try {
            app.enter(symptoms, "Wheezing")
            app.click("Analyse")
            Thread.sleep(300); app.idle()
            // 21 is input.enabledSources.size, which here means every known source, since nothing
            // has been switched off.
            assertTrue(app.shows("Asking 21 sources"))
            app.click("Analyse")
            // AppDriver ignores taps on disabled controls, so the second Analyse does nothing
            // while busy.
            assertFalse("Analyse is disabled while busy", app.shows("Report"))
        } finally {
            silent.close()
            if (port == null) System.clearProperty("https.proxyPort") else System.setProperty("https.proxyPort", port)
        }
        // Once the socket is closed the stalled requests fail and the analysis finishes.
        app.waitFor("Confidence:")
        assertFalse(app.shows("Asking 21 sources"))
        assertTrue(app.shows("Asthma flare: "))
    }

    @Test
    fun reportShowsEveryPartOfTheAnalysis() {
        val app = AppDriver().accept()
        listOf("headache", "stiff neck", "fever").forEach { app.enter(symptoms, it) }
        app.click("Analyse")
        app.waitFor("Confidence:")

        // Only cause headings match "name: N%", so this collects the ranked list in order.
        val causes = app.texts().filter { Regex(".+: \\d+%").matches(it) }
        assertTrue(causes.first(), causes.first().startsWith("Meningitis pattern: "))
        val shares = causes.map { it.substringAfterLast(": ").removeSuffix("%").toInt() }
        // Each share is truncated, so the total can come to a little under 100.
        assertTrue(shares.sum() in 96..100)
        listOf("You entered Headache, Stiff neck, Fever.", "The leading item on the differential is Meningitis pattern",
            "Urgent pattern: act on it now", "• Stiff neck: ", followUpBlurb("meningitis_pattern"),
            "How a fever, headache, and stiff neck are sorted", "Mayo Clinic: link_only", "Medical answer engine: skipped",
            "Search Mayo Clinic", "https://www.mayoclinic.org/search/search-results?q=Headache+Stiff+neck+Fever",
        ).forEach { assertTrue(it, app.shows(it)) }
        // The source appears once, with its status line.
        assertEquals(1, app.texts().count { it.startsWith("PubMed: ") })
    }
}
