/*
 * Derives two facts from ApplicationInfo: whether an app is a system app, and a user id from a uid
 * (1010124 gives 10).
 */
package nep.timeline.cirno.utils

import android.content.pm.ApplicationInfo

object PKGUtils {
    /**
     * Updated system apps also count as system apps.
     */
    fun isSystemApp(info: ApplicationInfo): Boolean =
        info.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0

    // Android gives each user a range of 100000 uids.
    fun getUserId(uid: Int): Int = uid / 100000
}
