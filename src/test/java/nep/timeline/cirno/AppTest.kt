/*
 * Robolectric tests that drive MainActivity and ApplicationActivity through their Compose
 * semantics tree. Before each test, three packages go into Robolectric's package manager. Each
 * test writes or omits the config file at ConfigManager's path, and the file's folder is deleted
 * afterwards, so tests share no config. Helpers idle the main looper before reading nodes and
 * after clicks, so composition, loading and any started activity have settled. A row is found as
 * the node whose merged texts hold a package label.
 */
package nep.timeline.cirno

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.dp
import nep.timeline.cirno.configs.ConfigManager
import nep.timeline.cirno.configs.checkers.AppConfigs
import nep.timeline.cirno.screen.MainScreenContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode renders the window for real, so PixelCopy in startShowsBarAndApps captures
 * actual pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    /**
     * The same path ConfigManager reads and writes through su; the tests write it directly on the
     * machine running them.
     */
    private val configFile = File(ConfigManager.CONFIG_FILE)
    private val packageManager get() = RuntimeEnvironment.getApplication().packageManager

    /**
     * The label is the last part of the package name ("com.example.work" gives "work"). The copy
     * returned comes back from the package manager rather than being the object built here.
     */
    private fun install(packageName: String, uid: Int, flags: Int = 0): ApplicationInfo {
        val info = ApplicationInfo().also { it.packageName = packageName; it.uid = uid; it.flags = flags; it.nonLocalizedLabel = packageName.substringAfterLast('.') }
        shadowOf(packageManager).installPackage(PackageInfo().also { it.packageName = packageName; it.applicationInfo = info })
        return packageManager.getApplicationInfo(packageName, 0)
    }

    /**
     * uid 10123 belongs to user 0 and uid 1010124 to user 10. The FLAG_SYSTEM package is expected
     * to stay hidden from the list.
     */
    @Before
    fun installApps() {
        install("com.example.app", 10123)
        install("com.example.work", 1010124)
        install("com.example.system", 1000, ApplicationInfo.FLAG_SYSTEM)
    }

    @After
    fun removeConfig() {
        // Removing the whole folder means the next test starts with no config file. The path
        // always has a parent, so the !! holds.
        configFile.parentFile!!.deleteRecursively()
    }

    private fun writeConfig(text: String) {
        configFile.parentFile!!.mkdirs()
        configFile.writeText(text)
    }

    // Every semantics node on the activity's Compose screen (rows merge their texts).
    private fun nodes(activity: Activity): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idle()
        val compose = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // Depth-first walk that lists each node before its children.
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return walk((compose.getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode)
    }

    /**
     * A node without text gives an empty list.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun texts(activity: Activity) = nodes(activity).flatMap { it.texts() }

    private fun rows(activity: Activity) = nodes(activity).filter { it.texts().any { text -> "com.example." in text } }

    /**
     * Calls the row's or switch's click action directly; a node without OnClick makes the !!
     * throw.
     */
    private fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup() creates, starts and resumes MainActivity, then returns it.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // Also the app's start (README): prints the screen's texts and writes target/main.png.
    @Test
    fun startShowsBarAndApps() {
        // With the work app whitelisted for user 10, the test checks three things: the bar title
        // shows, a user-10 app is labelled with a "10#" prefix, and the system app and the app's
        // own package never appear.
        writeConfig("""{"whiteApps":{"com.example.work":[10]}}""")
        val activity = start()
        val texts = texts(activity)
        println("Screen of MainActivity: $texts")
        val bitmap = Bitmap.createBitmap(activity.window.decorView.width, activity.window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        File("target/main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue("Cirno" in texts)
        assertTrue("com.example.app" in texts && "10#com.example.work" in texts)
        assertFalse(texts.any { it.endsWith("com.example.system") || it.endsWith("nep.timeline.cirno") })
    }

    // Without a loaded state apart from an empty list, the spinner never stops and start() never returns.
    @Test
    fun startWithNoAppToListStopsTheSpinner() {
        // Only the system app remains, and it is hidden, so the list is empty. The check is that
        // no progress-bar node is left.
        listOf("com.example.app", "com.example.work").forEach { shadowOf(packageManager).removePackage(it) }
        val nodes = nodes(start())
        assertTrue("Cirno" in nodes.flatMap { it.texts() })
        assertTrue(nodes.none { SemanticsProperties.ProgressBarRangeInfo in it.config })
    }

    @Test
    fun contentListsAppsByPackageDescending() {
        val apps = listOf("com.example.app", "com.example.work", "com.example.system").map { packageManager.getApplicationInfo(it, 0) }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // MainScreenContent returns a composable that the trailing () invokes. It is given a fixed
        // list instead of loading one.
        activity.setContent { MainScreenContent(mutableStateOf(apps), PaddingValues(0.dp), false, activity, activity.packageManager)() }
        // Rows come in descending package order: work, then system, then app. A list passed in
        // directly is not filtered for system apps.
        assertEquals(listOf("10#com.example.work", "com.example.system", "com.example.app"), texts(activity).filter { "com.example." in it })
    }

    @Test
    fun configMarksWhitelistedAppsPerUser() {
        // uid 10125 belongs to user 0, but the config whitelists this package only for user 10, so
        // its row must stay unmarked.
        install("com.example.other", 10125)
        writeConfig("""{"whiteApps":{"com.example.app":[0],"com.example.work":[10],"com.example.other":[10]}}""")
        val activity = start()
        val rows = rows(activity)
        assertEquals(3, rows.size)
        assertTrue(rows.all { SemanticsActions.OnClick in it.config })
        // In a marked row, the first text carries the whitelist prefix and the second is the
        // package label.
        val marked = rows.filter { it.texts()[0].startsWith("(白名单) ") }.map { it.texts()[1] }
        assertEquals(listOf("com.example.app", "10#com.example.work").sorted(), marked.sorted())
    }

    @Test
    fun missingOrInvalidConfigIsNotRead() {
        // No file exists yet because each test deletes the folder, so the read fails. The invalid
        // JSON written next fails as well.
        assertFalse(ConfigManager.manager.readConfigSU())
        writeConfig("not json")
        assertFalse(ConfigManager.manager.readConfigSU())
        val activity = start()
        val rows = rows(activity)
        assertEquals(2, rows.size)
        // Without a loaded config, rows are listed but are not clickable, and nothing is marked.
        // The null next activity confirms that no page was opened.
        assertTrue(rows.none { SemanticsActions.OnClick in it.config })
        assertFalse(texts(activity).any { it.startsWith("(白名单) ") })
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun clickOpensAppPageWhoseSwitchSavesTheWhitelist() {
        writeConfig("""{"whiteApps":{}}""")
        val main = start()
        click(rows(main).single { "10#com.example.work" in it.texts() })
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ApplicationActivity::class.java.name, intent.component!!.className)
        // Every extra arrives as a String, including the user id "10" that ApplicationActivity
        // parses back to an Int.
        assertEquals(listOf("work", "10", "com.example.work"), listOf("appName", "userId", "packageName").map { intent.getStringExtra(it) })

        val page = Robolectric.buildActivity(ApplicationActivity::class.java, intent).setup().get()
        assertTrue(texts(page).containsAll(listOf("work", "10#com.example.work", "白名单")))
        // Looked up again on each call, because clicking recomposes the page. The switch is the
        // only node with a toggle state.
        val switch = { nodes(page).single { SemanticsProperties.ToggleableState in it.config } }
        click(switch())
        // Reading the file again proves the first flip was saved, and saved for user 10 only.
        assertTrue(ConfigManager.manager.readConfigSU() && AppConfigs.isWhiteApp("com.example.work", 10))
        assertFalse(AppConfigs.isWhiteApp("com.example.work", 0))
        click(switch())
        // The second flip saves the package with an empty user list, so the read still succeeds
        // but user 10 is no longer whitelisted.
        assertTrue(ConfigManager.manager.readConfigSU())
        assertFalse(AppConfigs.isWhiteApp("com.example.work", 10))
    }
}
