/*
 * Starts the app: draws edge to edge, then shows the ArengoApp composable.
 */
package com.obdalia.arengo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.obdalia.arengo.ui.ArengoApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent, so the composed UI draws under the system bars.
        enableEdgeToEdge()
        setContent { ArengoApp() }
    }
}
