/*
 * Compose activity that asks AppNotifier to ensure its permission, turns on edge-to-edge drawing,
 * then shows CustomerNavHost as its whole UI.
 */
package com.pritarel.customer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import com.pritarel.app.util.AppNotifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        AppNotifier.ensurePermission(this)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { CustomerNavHost() }
    }
}
