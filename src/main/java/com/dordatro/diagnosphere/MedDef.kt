/*
 * Pairs a catalog entry with the condition boosts it carries.
 */
package com.dordatro.diagnosphere

data class MedDef(val item: CatalogItem, val boosts: List<Boost>)
