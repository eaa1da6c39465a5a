package com.dordatro.diagnosphere

/** Source-Profil. */
data class SourceMeta(val id: String, val name: String, val tier: String, val blurb: String)
