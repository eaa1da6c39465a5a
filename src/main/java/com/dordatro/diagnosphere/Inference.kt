/*
 * Bundles ranked causes with a confidence label, its reason and safety notices.
 */
package com.dordatro.diagnosphere

data class Inference(
  val ranked: List<RankedCause>,
  val confidence: String,
  val confidenceReason: String,
  val safetyNotices: List<SafetyNotice>,
)
