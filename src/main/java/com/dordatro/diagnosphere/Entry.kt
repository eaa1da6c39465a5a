package com.dordatro.diagnosphere

// One entered symptom, medication, known condition or result; custom when no catalog item matched.
data class Entry(val id: String, val label: String, val custom: Boolean = false)
