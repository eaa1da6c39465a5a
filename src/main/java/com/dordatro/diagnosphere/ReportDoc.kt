/*
 * Immutable report record bundling its text fields with the analysis input, ranked causes, safety
 * notices and per-source results.
 */
package com.dordatro.diagnosphere

data class ReportDoc(
    val id: String, val createdAt: String, val summary: String, val reasoning: String,
    val alternatives: String, val confidence: String, val confidenceReason: String,
    val input: AnalysisInput, val ranked: List<RankedCause>,
    val notices: List<SafetyNotice>, val sources: List<SourceResult>,
)
