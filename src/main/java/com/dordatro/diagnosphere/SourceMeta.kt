package com.dordatro.diagnosphere

/** Profile of one retrieval source, as listed in knowledge.json. */
data class SourceMeta(val id: String, val name: String, val tier: String, val blurb: String)
