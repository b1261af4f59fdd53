/*
 * Shows the installed-app list on the main screen: each composition reads apps.value, sorts it by
 * package name and passes it, with the config flag, context and package manager, to
 * MainScreenItem. Reading the MutableState here makes the screen recompose when the list is
 * replaced.
 */
package nep.timeline.cirno.screen

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MainScreenContent(
    private val apps: MutableState<List<ApplicationInfo>>,
    private val padding: PaddingValues,
    private val readConfig: Boolean,
    private val context: Context,
    private val packageManager: PackageManager
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // Apps are listed in descending order
            val appSorted = apps.value.sortedByDescending { it.packageName }
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                contentPadding = PaddingValues(top = padding.calculateTopPadding()),
            ) {
                // The whole sorted list is one item, so MainScreenItem lays out every app itself.
                item {
                    MainScreenItem(appSorted, packageManager, readConfig, context)
                }
            }
        }
    }
}
