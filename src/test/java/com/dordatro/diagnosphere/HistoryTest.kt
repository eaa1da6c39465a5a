/*
 * Checks, through the running app, that reports persist across a restart newest first, that a
 * switched-off source is not asked, and that backups round-trip. Backups are checked with their
 * password, without doubling reports already kept, and with the format checked before any
 * decryption. Export and import go through Robolectric's shadowed content resolver and activity
 * results, in place of a real document picker.
 */
package com.dordatro.diagnosphere

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    /**
     * After the report appears, the symptom chip is removed so the next analyse call starts with
     * only its own symptom.
     */
    private fun AppDriver.analyse(symptom: String) {
        click(string(R.string.explore)); enter("Symptoms", symptom); click("Analyse"); waitFor("You entered $symptom.")
        click("$symptom ✕")
    }

    @Test
    fun reportsAreKeptNewestFirstAcrossARestartAndOpenAgain() {
        val app = AppDriver().accept()
        app.analyse("Wheezing")
        // The short sleep keeps the two createdAt values from being identical, so the newest-first
        // order can be tested.
        Thread.sleep(5)
        app.analyse("Ear pain")
        app.restart()
        app.click(app.string(R.string.history))
        // Only history rows contain " · ", between the time and the title.
        val listed = app.texts().filter { it.contains(" · ") }
        assertEquals(2, listed.size)
        assertTrue(listed[0], listed[0].endsWith(" · Ear infection"))
        assertTrue(listed[1].endsWith(" · Asthma flare"))
        app.click(listed[1])
        assertTrue(app.shows("Back to history"))
        assertTrue(app.shows("You entered Wheezing."))
    }

    @Test
    fun aSourceSwitchedOffIsNotAsked() {
        val app = AppDriver().accept()
        app.click(app.string(R.string.settings))
        // The toggle saves at once, so after the restart the switched-off source is still off when
        // the analysis runs.
        app.click("PubMed (peer)")
        app.restart()
        app.analyse("Wheezing")
        assertFalse(app.shows("PubMed: "))
        assertTrue(app.shows("MedlinePlus: "))
    }

    @Test
    fun encryptedBackupExportsAndImportsWithItsPasswordOnly() {
        val app = AppDriver().accept()
        app.analyse("Wheezing")
        app.click(app.string(R.string.settings))
        app.type("Password (blank: plain backup)", "s3cret")

        val activity = app.controller.get()
        val uri = Uri.parse("content://documents/backup.json")
        val file = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(uri, file)
        app.click("Export")
        // The click launches CreateDocument. The test answers it by hand with a uri whose output
        // stream was registered above.
        val export = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.action)
        shadowOf(activity).receiveResult(export, Activity.RESULT_OK, Intent().setData(uri)); app.idle()
        assertTrue(app.shows("Exported 1 reports."))
        val backup = file.toString()
        // The encrypted flag is set and the symptom name no longer appears in readable form.
        assertTrue(backup.contains("\"encrypted\": true"))
        assertFalse(backup.contains("Wheezing"))

        // Deleting the history file makes the next restart begin with no reports, so the import
        // has something to add.
        File(activity.filesDir, "history.json").delete()
        fun import(password: String) {
            // Each import restarts the app, so the password field and the message start empty and
            // history is reloaded from the file.
            app.restart()
            app.click(app.string(R.string.settings))
            app.type("Password (blank: plain backup)", password)
            val a = app.controller.get()
            shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(backup.toByteArray()))
            app.click("Import")
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            app.idle()
        }
        import("wrong")
        // A wrong password raises GeneralSecurityException, which Backup maps to this message.
        assertTrue(app.shows("Import failed: wrong password, or the file was changed."))
        import("s3cret")
        assertTrue(app.shows("Imported 1 reports."))
        app.click(app.string(R.string.history))
        assertTrue(app.shows(" · Asthma flare"))
        import("s3cret")
        // The same backup is imported a second time; every id is already kept, so nothing is
        // added.
        assertTrue("a report already kept is not doubled", app.shows("Imported 0 reports."))
    }

    @Test
    fun backupFormatIsCheckedBeforeAnyPassword() {
        // Every nested type is filled in, so equality after the round trip covers each field of
        // the report.
        val report = ReportDoc("ds_1", "2026-01-01T00:00:00Z", "s", "r", "a", "Low", "why",
            AnalysisInput(listOf(Entry("fever", "Fever")), emptyList(), emptyList(), "hours", "days", 6, listOf("Head"),
                listOf("pubmed"), listOf(Entry("custom:no_flu", "no flu", true))),
            listOf(RankedCause("influenza", "Influenza", "p", 1.0, false, listOf(Factor("fever", "Fever", 2.0, "supports")))),
            listOf(SafetyNotice("prompt", "t", "b")), listOf(SourceResult("pubmed", "PubMed", "peer", "ok", "n", listOf(Hit("h", "u", "s")))))
        // A password of one space still gives a plain backup, which the decode with null then
        // reads back.
        val plain = encodeBackup(listOf(report), " ")
        assertTrue(plain.contains("\"encrypted\": false"))
        assertEquals(listOf(report), decodeBackup(plain, null))
        fun refused(text: String, password: String?) = runCatching { decodeBackup(text, password) }.exceptionOrNull()?.message
        // Changing the version number alone is enough for the backup to be refused.
        assertEquals("Unrecognized backup format or version.", refused(plain.replace("\"version\": 1", "\"version\": 2"), null))
        // An encrypted backup with a blank password is refused with a request for the password,
        // before any decryption is tried.
        assertEquals("This backup is encrypted. Enter its password.", refused(encodeBackup(listOf(report), "pw"), ""))
    }
}
