package com.dordatro.diagnosphere

/**
 * Everything the user has entered for one analysis.
 *
 * @param symptoms presenting symptoms.
 * @param medications current medications.
 * @param knownConditions chronic/known conditions the user carries.
 * @param onset free-text onset.
 * @param duration free-text duration.
 * @param severity severity rating.
 * @param regions body regions involved, as plain region ids.
 * @param enabledSources condition-source ids the user opted into.
 * @param exclusions conditions the user has marked "ruled out".
 */
data class AnalysisInput(
    val symptoms: List<Entry>,
    val medications: List<Entry>,
    val knownConditions: List<Entry>,
    val onset: String,
    val duration: String,
    val severity: Int,
    val regions: List<String>,
    val enabledSources: List<String>,
    val exclusions: List<Entry> = emptyList()
)
