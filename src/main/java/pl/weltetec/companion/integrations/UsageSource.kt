/*
 * Reads aggregated foreground time per package since a given start and groups it into category
 * buckets, gated by the usage-stats app op that hasPermission checks. today skips short entries,
 * this app itself, packages whose info cannot be read, and system packages without a launcher
 * entry. Each remaining app gets a category key from its ApplicationInfo category and adds a
 * label/time pair to that key. Each bucket sums its apps' time, keeps the three longest-used
 * labels, and the buckets are ordered by minutes, highest first. labels maps the same keys to
 * display text.
 */
package pl.weltetec.companion.integrations

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import pl.weltetec.companion.domain.Rules

/**
 * Today's foreground usage by category via [UsageStatsManager] (needs the "Usage access"
 * special permission). Pure plumbing -> a normalized (category, minutes, topApps) list.
 */
class UsageSource(private val context: Context) {

    /**
     * Returns true only for MODE_ALLOWED, so MODE_DEFAULT or any other mode counts as not granted.
     */
    fun hasPermission(): Boolean {
        val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // API 29 and up use unsafeCheckOpNoThrow; older releases call the deprecated
        // checkOpNoThrow with the same op, uid and package.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName
            )
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName
            )
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    data class Bucket(val category: String, val minutes: Int, val topApps: List<String>)

    fun today(startOfDay: Long, now: Long): List<Bucket> {
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        /**
         * The result is keyed by package name and covers the window from startOfDay to now.
         */
        val stats = usm.queryAndAggregateUsageStats(startOfDay, now)
        val pm = context.packageManager

        val perCat = mutableMapOf<String, MutableList<Pair<String, Long>>>()
        for ((pkg, s) in stats) {
            val ms = s.totalTimeInForeground
            // Entries with less than Rules.MIN of foreground time are dropped, and so is this
            // app's own package.
            if (ms < Rules.MIN || pkg == context.packageName) continue
            // A package whose info lookup throws, for example one that is no longer installed, is
            // skipped instead of failing the whole query.
            val info = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull() ?: continue
            // Skip system packages that have no launcher entry.
            val isSystem = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            if (isSystem && pm.getLaunchIntentForPackage(pkg) == null) continue
            // Falls back to the raw package name when the label lookup throws.
            val label = runCatching { pm.getApplicationLabel(info).toString() }.getOrDefault(pkg)
            val cat = category(info)
            perCat.getOrPut(cat) { mutableListOf() }.add(label to ms)
        }
        /**
         * The bucket's value is the summed time divided by Rules.MIN with integer division, so
         * remainders are truncated. Ties in the top three keep insertion order, because the sort
         * is stable.
         */
        return perCat.map { (cat, apps) ->
            val minutes = (apps.sumOf { it.second } / Rules.MIN).toInt()
            Bucket(cat, minutes, apps.sortedByDescending { it.second }.take(3).map { it.first })
        }.sortedByDescending { it.minutes }
    }

    /**
     * Categories without a branch, including undefined ones, become OTHER. CATEGORY_MAPS is keyed
     * TRAVEL and CATEGORY_IMAGE is keyed MEDIA.
     */
    private fun category(info: ApplicationInfo): String = when (info.category) {
        ApplicationInfo.CATEGORY_GAME -> "GAME"
        ApplicationInfo.CATEGORY_VIDEO -> "VIDEO"
        ApplicationInfo.CATEGORY_AUDIO -> "AUDIO"
        ApplicationInfo.CATEGORY_SOCIAL -> "SOCIAL"
        ApplicationInfo.CATEGORY_NEWS -> "NEWS"
        ApplicationInfo.CATEGORY_MAPS -> "TRAVEL"
        ApplicationInfo.CATEGORY_PRODUCTIVITY -> "WORK"
        ApplicationInfo.CATEGORY_IMAGE -> "MEDIA"
        else -> "OTHER"
    }

    /**
     * Holds one display label for each key that category can return.
     */
    companion object {
        /** Polish display labels for the category keys. */
        val labels = mapOf(
            "GAME" to "Gry",
            "VIDEO" to "Wideo",
            "AUDIO" to "Muzyka",
            "SOCIAL" to "Social",
            "NEWS" to "Newsy",
            "TRAVEL" to "Mapy/dojazd",
            "WORK" to "Praca",
            "MEDIA" to "Zdjęcia",
            "OTHER" to "Inne",
        )
    }
}
