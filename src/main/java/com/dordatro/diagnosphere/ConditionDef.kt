package com.dordatro.diagnosphere

// A condition definition: prior weight, urgency flag and per-symptom weights.
data class ConditionDef(
    val id: String,
    val label: String,
    val aliases: List<String>,
    val plain: String,
    val prior: Double,
    val urgent: Boolean,
    val symptoms: Map<String, Double>
)
