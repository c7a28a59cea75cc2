/*
 * Hosts the whole Compose UI in one activity, wrapping the navigation graph in a Material theme
 * built from the app's colour resources.
 */
package com.draratra.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.res.colorResource
import com.draratra.app.ui.AppNavHost

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Paper is read once and reused as both background and surface, so screens and cards
            // share one base colour.
            val paper = colorResource(R.color.paper)
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = colorResource(R.color.moss),
                    secondary = colorResource(R.color.moss_dark),
                    background = paper,
                    surface = paper,
                ),
            ) { AppNavHost() }
        }
    }
}
