/*
 * Keeps the in-memory whitelist as a map from package to user ids; ConfigManager fills and saves
 * it, and the screens read and toggle it.
 */
package nep.timeline.cirno.configs.checkers

object AppConfigs {
    // The whitelisted user ids of each package.
    val whiteApps = mutableMapOf<String, MutableSet<Int>>()

    fun isWhiteApp(packageName: String, userId: Int): Boolean = whiteApps[packageName]?.contains(userId) == true

    fun setWhiteApp(packageName: String, userId: Int, white: Boolean) {
        // Removing the last user leaves an empty set in the map, which is then saved as an empty
        // array.
        val users = whiteApps.getOrPut(packageName) { mutableSetOf() }
        if (white) users.add(userId) else users.remove(userId)
    }
}
