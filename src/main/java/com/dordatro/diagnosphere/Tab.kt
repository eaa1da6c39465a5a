package com.dordatro.diagnosphere

/**
 * Private at top level, so only code in this file can use Tab.
 */
private enum class Tab { Explore, History, Settings, About }
