/*
 * Builds the sorted list of apps shown in the launcher row. It merges system usage statistics with
 * last-used times saved as JSON in shared preferences, so a use time stays known when current
 * statistics lack that app. It then queries leanback launcher activities, drops the excluded
 * packages and attaches a drawable, a default weight and a last-used time to each app. The result
 * is sorted by recent use, then weight, then label.
 */
package com.brivofen.android.ottplayer.leanback.launcher.installedapps

import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper

private val EXCLUDED_PACKAGES_LIST = setOf(
    "com.android.tv.settings",
    "com.android.browser",
    "com.zenvarel.appinstall",
    "com.zenvarel.miracast",
    "com.liskovsoft.leankeyboard",
    "com.bulsat.android.bbox"
)

private const val DEFAULT_ORDER_WEIGHT = 0
private val APPS_DEFAULT_ORDER_LIST = mapOf(
    "com.android.vending" to 8,
    "com.google.android.videos" to 7,
    "com.google.android.youtube.tv" to 6,
    "com.google.android.youtube.tvmusic" to 5,
    "com.google.android.play.games" to 4
)

private const val KEY_LAST_TIME_USED_LIST = "last_time_used_list"

class InstalledAppsViewModel(
    private val appContext: Application
) : ViewModel() {

    /**
     * The saved last-used list is read from and written back to these preferences under
     * KEY_LAST_TIME_USED_LIST.
     */
    private val prefs: SharedPreferences = SharedPreferencesHelper.getAppPrefs()
    /**
     * Each access builds a new Gson instance.
     */
    private val gson get() = Gson()

    private data class LastTimeUsed(
        @SerializedName("packageName")
        val packageName: String,
        @SerializedName("lastTimeUsed")
        val lastTimeUsed: Long
    )

    /**
     * Parsed again from preferences on every read; a missing or blank value gives an empty list.
     */
    private val lastTimeUsedList: List<LastTimeUsed>
        get() {
            val json = prefs.getString(KEY_LAST_TIME_USED_LIST, null)
            return if (json.isNullOrBlank()) {
                emptyList()
            } else {
                gson.fromJson(json)
            }
        }

    fun getInstalledAppsInfo(): List<AppEntry> {
        // Without a package manager no apps can be listed, so the result is empty.
        val packageManager = appContext.packageManager ?: return emptyList()

        // The safe cast leaves this null if the service is unavailable, and usage data then comes
        // only from the saved list.
        val usageStatsManager =
            appContext.getSystemService(Context.USAGE_STATS_SERVICE)
                    as? UsageStatsManager

        val lastTimeUsedListActual = mutableListOf<LastTimeUsed>()
        val lastTimeUsedListPrev = this.lastTimeUsedList
        // Keep only stats of installed apps that were used after their install time
        val appUsageStatsAggregated = usageStatsManager
            ?.queryAndAggregateUsageStats(0, System.currentTimeMillis())
            ?.filterValues { entry ->
                if (entry == null) return@filterValues false
                // A NameNotFoundException means the package is not installed, so its entry is
                // dropped.
                var foundAppInfo: PackageInfo? = null
                try {
                    foundAppInfo =
                        packageManager.getPackageInfo(entry.packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                }
                return@filterValues foundAppInfo != null && entry.lastTimeUsed >= foundAppInfo.firstInstallTime
            }
        // With no usable statistics, the saved times are reused unchanged.
        if (appUsageStatsAggregated.isNullOrEmpty()) {
            lastTimeUsedListActual.addAll(lastTimeUsedListPrev)
        } else {
            // Fresh times come first; saved times are kept only for packages absent from the fresh
            // statistics, so no package is ever lost from the list.
            lastTimeUsedListActual.addAll(
                appUsageStatsAggregated.entries.map { (packageName, usageStats) ->
                    LastTimeUsed(packageName, usageStats.lastTimeUsed)
                }
            )
            lastTimeUsedListActual.addAll(
                lastTimeUsedListPrev.filter { lastTimeUsed ->
                    appUsageStatsAggregated[lastTimeUsed.packageName] == null
                }
            )
        }
        // LastTimeUsed is a data class, so an entry matches only when package and time are both
        // equal; e.g. saved (a, 100) against fresh (a, 200) triggers a write, while an identical
        // list skips it.
        if (!lastTimeUsedListPrev.containsAll(lastTimeUsedListActual)) {
            prefs.edit()
                .putString(KEY_LAST_TIME_USED_LIST, gson.toJson(lastTimeUsedListActual))
                .apply()
        }
        return packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER),
            0
        ).filterNot { EXCLUDED_PACKAGES_LIST.contains(it.activityInfo.packageName) }
            .mapNotNull {
                // The banner is preferred, then the logo, then the icon; activities with none of
                // them are dropped.
                val activityInfo = it.activityInfo
                val label = it.loadLabel(packageManager)?.toString()
                val icon: Drawable? = activityInfo.loadBanner(packageManager)
                    ?: activityInfo.loadLogo(packageManager)
                    ?: activityInfo.loadIcon(packageManager)
                if (icon == null) {
                    null
                } else {
                    // Apps without a known last-used time get 0, which the comparator treats as
                    // never used.
                    val packageName = activityInfo.packageName
                    AppEntry(
                        packageName,
                        label,
                        icon,
                        getAppDefaultOrderWeight(packageName),
                        lastTimeUsedListActual.firstOrNull { it.packageName == packageName }?.lastTimeUsed
                            ?: 0
                    )
                }
            }
            .sortedWith(defaultOrderComparator)
    }

    // Most recently used first, then by default weight, then by label
    private val defaultOrderComparator = Comparator<AppEntry> { app1, app2 ->
        when {
            // Once either app has a positive time, times are compared in descending order, so a
            // used app (500) comes before an unused one (0).
            app1.lastTimeUsed <= 0 && app2.lastTimeUsed <= 0 -> {
                when {
                    // Weight decides only when both apps are unweighted or used; e.g. weight 8
                    // against 0 gives 0.compareTo(8) = -1, putting the weight-8 app first.
                    app1.orderWeight <= 0 && app2.orderWeight <= 0 -> {
                        return@Comparator when {
                            app1.label == app2.label -> 0
                            // Apps with a null label sort before labelled ones.
                            app1.label == null -> -1
                            app2.label == null -> 1
                            else -> app1.label.compareTo(app2.label)
                        }
                    }

                    else -> {
                        return@Comparator app2.orderWeight.compareTo(app1.orderWeight)
                    }
                }
            }

            else -> {
                return@Comparator app2.lastTimeUsed.compareTo(app1.lastTimeUsed)
            }
        }
    }

    /**
     * Packages absent from APPS_DEFAULT_ORDER_LIST get weight 0.
     */
    private fun getAppDefaultOrderWeight(app: String) =
        APPS_DEFAULT_ORDER_LIST[app]
            ?: DEFAULT_ORDER_WEIGHT

    /**
     * The reified type lets TypeToken keep the full generic type, such as List<LastTimeUsed>, for
     * Gson to parse.
     */
    private inline fun <reified T> Gson.fromJson(json: String): T =
        fromJson(json, object : TypeToken<T>() {}.type)
}
