/*
 * Loads the knowledge asset synchronously in onCreate, then hands the resulting Knowledge to
 * DiagnoApp as the Compose content, drawn edge to edge.
 */
package com.dordatro.diagnosphere

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val knowledge = Knowledge.load(this)
        setContent { DiagnoApp(knowledge) }
    }
}
