/*
 * Finds a display name for a media player package. Two known services are matched by package
 * prefix and get localised strings; any other package gets its installed app label from the
 * package manager. Blank or unknown packages give null.
 */
package com.alrario.app.util

import android.content.Context
import android.content.pm.PackageManager
import com.alrario.app.R

/** The player's name for the notification: known services by name, others by their app label. */
fun streamingSourceLabel(context: Context, packageName: String): String? {
    if (packageName.isBlank()) return null
    return when {
        packageName.startsWith("ru.yandex.music") || packageName.startsWith("com.yandex.music") ->
            context.getString(R.string.source_yandex_music)
        packageName.startsWith("com.spotify.") -> context.getString(R.string.source_spotify)
        else -> try {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }
}
