/*
 * Holds reusable composable lambdas for a settings control: a theme-tinted settings icon, and an
 * icon button wrapping it.
 */
package nep.timeline.cirno.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

object ComposableSingletons {
    /**
     * The tint is read from MaterialTheme during composition, so it follows the caller's enclosing
     * theme.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "设置",
            tint = MaterialTheme.colorScheme.primary
        )
    }

    // Settings button; its click handler does nothing
    internal val settingsButton: @Composable () -> Unit = {
        IconButton(onClick = {
        }) {
            // Reuses the same icon lambda, so both stay visually identical.
            settingsIcon()
        }
    }
}
