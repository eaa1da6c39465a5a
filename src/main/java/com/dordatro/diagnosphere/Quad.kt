package com.dordatro.diagnosphere

/**
 * Private to this file, so no other file can construct or read it.
 */
private data class Quad(
    val logp: Map<String, Double>,
    val lr: Map<String, Double>,
    val after: Map<String, Double>,
    val gain: Double,
)
