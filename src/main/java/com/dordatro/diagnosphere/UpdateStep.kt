package com.dordatro.diagnosphere

/** Ein protokollierter Bayes-Schritt. */
private data class UpdateStep(
    val symptomId: String,
    val after: Map<String, Double>,
    val lr: Map<String, Double>,
    val tree: Boolean,
)
