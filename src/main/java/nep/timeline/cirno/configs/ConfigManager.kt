/*
 * Moves the whitelist between the AppConfigs map and a JSON file that only root can reach, running
 * shell commands through su. Reading parses cat's output into the map. Writing turns the map into
 * JSON and has printf write it. Reading always empties the map first, so a failed read leaves
 * nothing whitelisted.
 */
package nep.timeline.cirno.configs

import com.topjohnwu.superuser.Shell
import nep.timeline.cirno.configs.checkers.AppConfigs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// The config is a JSON file that only root can reach: {"whiteApps": {"<package>": [<userId>, ...]}}
class ConfigManager {
    // Loads the config file into AppConfigs; false when su fails or the file is missing or not valid.
    fun readConfigSU(): Boolean {
        AppConfigs.whiteApps.clear()
        val result = Shell.cmd("cat $CONFIG_FILE").exec()
        if (!result.isSuccess) return false
        try {
            // A file without a "whiteApps" key loads as an empty whitelist and still counts as a
            // successful read.
            val whiteApps = JSONObject(result.out.joinToString("\n")).optJSONObject("whiteApps") ?: JSONObject()
            for (packageName in whiteApps.keys()) {
                val users = whiteApps.getJSONArray(packageName)
                for (i in 0 until users.length()) AppConfigs.setWhiteApp(packageName, users.getInt(i), true)
            }
        } catch (e: JSONException) {
            // A file that fails partway through parsing is dropped whole, so the map is never half
            // loaded.
            AppConfigs.whiteApps.clear()
            return false
        }
        return true
    }

    // Writes AppConfigs back to the config file; false when su fails.
    fun writeConfigSU(): Boolean {
        val whiteApps = JSONObject()
        AppConfigs.whiteApps.forEach { (packageName, users) -> whiteApps.put(packageName, JSONArray(users.toList())) }
        // Each single quote becomes '\'' so the JSON can sit inside the single-quoted printf
        // argument; for example it's becomes it'\''s.
        val json = JSONObject().put("whiteApps", whiteApps).toString().replace("'", "'\\''")
        // The folder is created first because the file may not exist yet. Passing the JSON as the
        // argument to '%s' keeps printf from reading any % in it as a format.
        return Shell.cmd("mkdir -p ${CONFIG_FILE.substringBeforeLast('/')}", "printf '%s\\n' '$json' > $CONFIG_FILE")
            .exec().isSuccess
    }

    companion object {
        const val CONFIG_FILE = "/data/system/Cirno/config.json"
        /**
         * One shared instance, used by the screens and the tests.
         */
        val manager = ConfigManager()
    }
}
