/*
 * Holds the packages hidden from the app list, matched by exact name.
 */
package nep.timeline.cirno

object CommonConstants {
    // Packages that the app list never shows.
    private val whitelistApps = setOf("nep.timeline.cirno")

    fun isWhitelistApps(packageName: String): Boolean = packageName in whitelistApps
}
