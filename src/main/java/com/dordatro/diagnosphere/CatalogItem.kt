package com.dordatro.diagnosphere

/**
 * A selectable item from one of the catalogs.
 *
 * @param label the display text.
 * @param aliases other words that should match this item in search.
 */
data class CatalogItem(val id: String, val label: String, val aliases: List<String>)
