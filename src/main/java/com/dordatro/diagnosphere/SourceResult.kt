/*
 * Holds one source's identity and tier with its status, a note and its returned hits.
 */
package com.dordatro.diagnosphere

data class SourceResult(
    val id: String, val name: String, val tier: String,
    val status: String, val note: String, val hits: List<Hit>,
)
