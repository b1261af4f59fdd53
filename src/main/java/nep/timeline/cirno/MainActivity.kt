/*
 * Entry activity that sets up edge-to-edge drawing, then hands the whole window to the MainScreen
 * composable.
 */
package nep.timeline.cirno

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import nep.timeline.cirno.screen.MainScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the status and navigation bars.
        enableEdgeToEdge()
        setContent { MainScreen() }
    }
}
