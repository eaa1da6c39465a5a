package com.dordatro.diagnosphere

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun disclaimerComesFirstAndItsAcceptanceIsRemembered() {
        val app = AppDriver()
        val full = app.string(R.string.disclaimer_full)
        assertTrue(app.shows(full))
        assertTrue(app.shows(app.string(R.string.not_diagnosis)))
        assertFalse(app.shows(app.string(R.string.explore)))
        app.click(app.string(R.string.continue_label))
        assertTrue("Continue waits for the acknowledgement", app.shows(full))

        app.accept()
        listOf(R.string.app_name, R.string.tagline, R.string.disclaimer_short, R.string.explore,
            R.string.history, R.string.settings, R.string.about).forEach { assertTrue(app.shows(app.string(it))) }
        assertFalse(app.shows(full))

        app.restart()
        assertFalse(app.shows(full))
        assertTrue(app.shows(app.string(R.string.explore)))
    }

    @Test
    fun aboutShowsWhoMadeTheAppAndWhatItIsNot() {
        val app = AppDriver().accept()
        app.click(app.string(R.string.about))
        listOf(R.string.tagline, R.string.purpose, R.string.not_diagnosis, R.string.disclaimer_full, R.string.developer,
            R.string.company, R.string.contact, R.string.domain, R.string.tip_jar)
            .forEach { assertTrue(app.string(it), app.shows(app.string(it))) }
    }
}
