/*
 * Holds a notice's level, title and body; conditionId may be omitted and defaults to empty.
 */
package com.dordatro.diagnosphere

data class SafetyNotice(
    val level: String, val title: String, val body: String, val conditionId: String = "",
)
