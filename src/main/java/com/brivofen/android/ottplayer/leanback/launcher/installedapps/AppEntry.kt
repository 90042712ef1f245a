/*
 * Holds one launchable app's package name, label, drawable and sort data, and starts that app from
 * a given context.
 */
package com.brivofen.android.ottplayer.leanback.launcher.installedapps

import android.content.Context
import android.graphics.drawable.Drawable

data class AppEntry(
    val packageName: String,
    val label: String?,
    val icon: Drawable,
    val orderWeight: Int,
    val lastTimeUsed: Long
) {
    /**
     * Only packageName decides equality, compared without case, so label, icon and times are
     * ignored.
     */
    override fun equals(other: Any?): Boolean {
        val otherApp = other as? AppEntry
        return this.packageName.equals(otherApp?.packageName, true)
    }

    override fun hashCode(): Int {
        return this.packageName.hashCode()
    }

    override fun toString(): String {
        return this.packageName
    }

    fun startActivity(context: Context?) {
        // Nothing happens when the context or its package manager is null; the TV launch intent is
        // tried before the ordinary one.
        context?.packageManager?.let { packageManager ->
            val launchIntent =
                packageManager.getLeanbackLaunchIntentForPackage(packageName)
                    ?: packageManager.getLaunchIntentForPackage(
                        packageName
                    )
            // If the package has neither intent, no activity is started.
            launchIntent?.let { context.startActivity(it) }
        }
    }
}
