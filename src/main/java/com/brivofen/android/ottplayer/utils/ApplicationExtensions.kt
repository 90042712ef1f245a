/*
 * Reports whether this app is the default home launcher by resolving the home intent and comparing
 * the chosen activity's package with this app's.
 */
package com.brivofen.android.ottplayer.utils

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager

fun Application.isDefaultLauncher(): Boolean {
    val intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_HOME)

    val resolveInfo =
        packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)

    return resolveInfo?.activityInfo?.packageName == packageName
}
