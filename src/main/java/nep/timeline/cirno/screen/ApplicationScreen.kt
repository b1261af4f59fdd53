/*
 * Shows one app's page for one user: a top bar with the app name, the package label, and a
 * whitelist switch. The switch starts from AppConfigs. On each flip it changes the map, saves the
 * whole map through ConfigManager, and rolls the change back if saving fails. It then reads the
 * map again, so the switch state always matches what the map holds after the save attempt.
 */
package nep.timeline.cirno.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nep.timeline.cirno.configs.ConfigManager
import nep.timeline.cirno.configs.checkers.AppConfigs

@Composable
fun ApplicationScreen(appName: String, userId: Int, packageName: String) {
    // remember takes no key, so the map is read only once, when the screen first composes. After
    // that, only the switch callback updates the state.
    var isWhitelist by remember { mutableStateOf(AppConfigs.isWhiteApp(packageName, userId)) }
    Scaffold(
        topBar = { TopAppBar(title = { Text(text = appName) }) },
        content = {
            Column(modifier = Modifier.padding(it).padding(16.dp)) {
                // The package as the app list shows it.
                Text(text = packageLabel(userId, packageName), style = MaterialTheme.typography.bodySmall)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "白名单", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    // Example: the switch is turned on, so checked is true and the user id is
                    // added. If writeConfigSU fails, the id is removed again and isWhitelist reads
                    // false, leaving the switch off.
                    Switch(checked = isWhitelist, onCheckedChange = { checked ->
                        AppConfigs.setWhiteApp(packageName, userId, checked)
                        // A change that could not be written back is undone, so the switch shows what was saved.
                        if (!ConfigManager.manager.writeConfigSU()) AppConfigs.setWhiteApp(packageName, userId, !checked)
                        isWhitelist = AppConfigs.isWhiteApp(packageName, userId)
                    })
                }
            }
        }
    )
}
