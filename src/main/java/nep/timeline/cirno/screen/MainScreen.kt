/*
 * Shows the installed apps that are neither system apps nor excluded by
 * CommonConstants.isWhitelistApps, with one row per app under a blurred top bar. MainScreen starts
 * with a null list and shows a spinner, fills the list once through getInstalledApps, then draws
 * AppItem rows in a LazyColumn. The top bar's hazeEffect and the list Surface's hazeSource share
 * one hazeState, which is how the list shows blurred behind the bar. A row opens
 * ApplicationActivity through enterAppPage only when the shell has root and the config read
 * succeeded.
 */
package nep.timeline.cirno.screen

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.topjohnwu.superuser.Shell
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import nep.timeline.cirno.ApplicationActivity
import nep.timeline.cirno.CommonConstants
import nep.timeline.cirno.configs.ConfigManager
import nep.timeline.cirno.configs.checkers.AppConfigs
import nep.timeline.cirno.utils.PKGUtils

@Composable
fun MainScreen() {
    // The handler runs on the main looper, so the app query posted from the LaunchedEffect runs on
    // the UI thread and assigns apps there.
    val handler = Handler(Looper.getMainLooper())
    val hazeState = rememberHazeState()
    val barEffect = HazeStyle(
        backgroundColor = MaterialTheme.colorScheme.background,
        tint = HazeTint(MaterialTheme.colorScheme.background.copy(alpha = 0.67f))
    )
    val context = LocalContext.current
    // Whether the config could be read through su; app items are only clickable then
    val configRead = ConfigManager.manager.readConfigSU()
    // Null means the query has not finished yet and selects the spinner branch below; remember
    // keeps the loaded list across recompositions.
    var apps by remember { mutableStateOf<List<ApplicationInfo>?>(null) }
    // Keyed on Unit, the effect runs once when MainScreen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit){
        handler.post {
            apps = getInstalledApps(context)
        }
    }
    Scaffold (
        topBar = {
            val barHeight = 48.dp
            TopAppBar(
                title = {
                    Box(
                        modifier = Modifier.height(barHeight),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Text(text = "Cirno")
                    }
                },
                modifier = Modifier
                    .hazeEffect(state = hazeState){
                        // barEffect lays the background colour over the blurred content at 67%
                        // alpha, so the list shows faintly through the bar.
                        style = barEffect
                    }
                    .fillMaxWidth(),
                navigationIcon = {},
                actions = {
                    Spacer(Modifier.width(barHeight))
                },
                colors = TopAppBarDefaults.largeTopAppBarColors(
                    containerColor = Color.Transparent,
                )
            )
        },
        content = { padding ->
            if (apps == null) {
                // The spinner shows only until the query has finished; no apps left gives an empty list.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            } else {
                val packageManager = context.packageManager
                // Marking this Surface as the haze source lets the bar's hazeEffect blur the rows
                // scrolling under it; the transparent bar container keeps that blur visible.
                Surface(
                    modifier = Modifier.hazeSource(state = hazeState),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Using the Scaffold padding as content padding places the first row below the
                    // bar while rows can still scroll into the padded area behind it.
                    LazyColumn(contentPadding = padding) {
                        // The !! holds because this branch is reached only when apps is not null.
                        items(apps!!) { app ->
                            AppItem(configRead, context, app, packageManager)
                        }
                    }
                }
            }
        }
    )
}
private fun getInstalledApps(context: Context): List<ApplicationInfo> {
    val packageManager: PackageManager = context.packageManager
    // GET_META_DATA asks for each app's meta-data too; the filter then drops packages that
    // CommonConstants lists and those PKGUtils reports as system apps.
    return packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        .filter {
            !CommonConstants.isWhitelistApps(it.packageName) && !PKGUtils.isSystemApp(it)
        }
}

// Lays out every app of the list with the same row as MainScreen.
@Composable
fun MainScreenItem(apps: List<ApplicationInfo>, packageManager: PackageManager, readConfig: Boolean, context: Context) {
    Column {
        apps.forEach { app -> AppItem(readConfig, context, app, packageManager) }
    }
}

/**
 * User 0 gets the bare package name and any other user gets a prefix; for example userId 10 and
 * com.example.app give "10#com.example.app".
 */
internal fun packageLabel(userId: Int, packageName: String): String = "${if (userId == 0) "" else "$userId#"}${packageName}"

/**
 * The user id is put in as a String extra, not an Int, so it must be read back as a String.
 */
private fun enterAppPage(context: Context, app_name: String, user: String, pkg_name: String) {
    val intent = Intent()
    intent.setClass(context, ApplicationActivity::class.java)
    intent.putExtra("appName", app_name)
    intent.putExtra("userId", user)
    intent.putExtra("packageName", pkg_name)
    // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the given context is not an Activity.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
}

/**
 * Builds one row from a 48 dp icon, the app label and a package line. The click that opens the app
 * page is attached only when Shell reports root and allowClick is true; otherwise the same padded
 * row is shown without a click handler.
 */
@Composable
private fun AppItem(
    allowClick: Boolean,
    context: Context,
    info: ApplicationInfo,
    manager: PackageManager,
) {
    val app_name = info.loadLabel(manager).toString()
    val icon = info.loadIcon(manager)!!
    // The user id derived from the uid keys the whitelist lookup, the package line and the intent
    // extra.
    val userId = PKGUtils.getUserId(info.uid)
    Row(
        modifier =
        if (Shell.getShell().isRoot && allowClick) {
            Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .clickable {
                    enterAppPage(context, app_name, userId.toString(), info.packageName)
                }
        } else {
            Modifier
                .fillMaxWidth()
                .padding(8.dp)
        },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Image(
            bitmap = icon.toBitmap().asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.size(48.dp)
        )
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text column all the width left after the icon and spacer.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The lookup takes both the package name and the user id, so the mark is decided per
            // user.
            val isWhitelist = AppConfigs.isWhiteApp(info.packageName, userId)
            // Whitelisted apps get a label prefix and a green title; Color.Unspecified leaves the
            // others in the text style's default colour.
            Text(
                text = "${if (isWhitelist) "(白名单) " else ""}${app_name}",
                color = if (isWhitelist) Color(0xFF4CAF50) else Color.Unspecified,
                style = MaterialTheme.typography.titleMedium)
            // The second line shows the package name with the user prefix from packageLabel.
            Text(text = packageLabel(userId, info.packageName), style = MaterialTheme.typography.bodySmall)
        }
    }
}
