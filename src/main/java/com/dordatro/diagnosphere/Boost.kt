package com.dordatro.diagnosphere

// A log-weight boost for a condition, tied to the listed symptoms.
data class Boost(val conditionId: String, val log: Double, val whenSymptoms: List<String>)
