package com.dordatro.diagnosphere

// ─────────────────────────────────────────────────────────────────────────────
// App state
// ─────────────────────────────────────────────────────────────────────────────

data class Entry(val id: String, val label: String, val custom: Boolean = false)
