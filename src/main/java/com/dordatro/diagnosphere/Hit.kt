/*
 * Holds one retrieved search result: its title, URL and snippet.
 */
package com.dordatro.diagnosphere

data class Hit(val title: String, val url: String, val snippet: String)
