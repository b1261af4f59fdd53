/*
 * Opens one app's page: it reads the app name, user id and package from the launching intent and
 * makes ApplicationScreen its whole content.
 */
package nep.timeline.cirno

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import nep.timeline.cirno.screen.ApplicationScreen

class ApplicationActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The extras as MainScreen's enterAppPage puts them; the user id comes as a String.
        val appName = intent.getStringExtra("appName").orEmpty()
        // A missing user id falls back to 0, but a string that is not a number makes toInt throw.
        val userId = intent.getStringExtra("userId")?.toInt() ?: 0
        val pkgName = intent.getStringExtra("packageName").orEmpty()
        setContent { ApplicationScreen(appName, userId, pkgName) }
    }
}
