/*
 * Holds one symptom's numeric lift with its label and a note.
 */
package com.dordatro.diagnosphere

data class Factor(val symptomId: String, val label: String, val lift: Double, val note: String)
