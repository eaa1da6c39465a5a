/*
 * Runs one analysis by building a search query from the first symptoms and retrieving the enabled
 * sources. Hits from successful sources become tier-weighted text, which mentionWeights turns into
 * extra weights for infer. The inference and its narrative are packed into a ReportDoc, then busy
 * and status are cleared just before onReport receives the report.
 */
package com.dordatro.diagnosphere

import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException

suspend fun runAnalysis(
  knowledge: Knowledge,
  input: AnalysisInput,
  onReport: (ReportDoc) -> Unit,
  symptoms: MutableState<List<Entry>>,
  busy: MutableState<Boolean>,
  status: MutableState<String?>,
) {
  // Uses at most the first four symptom labels, joined by spaces; an empty symptom list gives an
  // empty query.
  val query = symptoms.value.take(4).joinToString(" ") { it.label }

  // On failure every configured source is reported as not run; a cancelled caller gets no report
  val sources = runCatching {
    retrieveAll(knowledge, query, input.enabledSources)
  }.getOrElse {
    if (it is CancellationException) throw it
    knowledge.sources.map {
      SourceResult(it.id, it.name, it.tier, "error", "Live retrieval did not run.", emptyList())
    }
  }

  // Only sources with status ok contribute; peer hits weigh 1.0, reference hits 0.75, and any
  // other tier 0.35.
  val sourceBlobs = sources
    .filter { it.status == "ok" }
    .flatMap { s ->
      val weight = when (s.tier) {
        "peer" -> 1.0
        "reference" -> 0.75
        else -> 0.35
      }
      s.hits.map { h -> (h.title + " " + h.snippet) to weight }
    }

  val extraWeights = mentionWeights(knowledge, sourceBlobs)
  val inference = infer(knowledge, input, extraWeights)

  val narrative = plainNarrative(input, inference, sources)
  val doc = ReportDoc(
    id = "ds_" + System.currentTimeMillis(),
    createdAt = Instant.now().toString(),
    summary = narrative.first,
    reasoning = narrative.second,
    alternatives = narrative.third,
    confidence = inference.confidence,
    confidenceReason = inference.confidenceReason,
    input = input,
    ranked = inference.ranked,
    notices = inference.safetyNotices,
    sources = sources,
  )

  busy.value = false
  status.value = null
  onReport(doc)
}
