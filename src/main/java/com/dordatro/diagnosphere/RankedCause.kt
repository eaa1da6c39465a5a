/*
 * Holds one ranked condition with its posterior, urgency flag and factors.
 */
package com.dordatro.diagnosphere

data class RankedCause(
    val id: String,
    val name: String,
    val plain: String,
    val posterior: Double,
    val urgent: Boolean,
    val factors: List<Factor>,
)
