/*
 * Persists one icon name under a fixed key in a private preferences file; each change overwrites
 * the previous name.
 */
package com.selrenor.selrenor

import android.content.Context

/**
 * Keeps the launcher icon that the user chose in the app's own preferences; MainActivity applies
 * it when it stops.
 */
object AppIconManager {
    private const val PREFERENCES = "app_icon"
    private const val ICON_NAME = "icon_name"

    fun changeIcon(context: Context, iconName: String) {
        // apply saves in the background, yet getSavedIcon called right after already returns the
        // new name from memory.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(ICON_NAME, iconName).apply()
    }

    /** Null when no icon was ever chosen. */
    fun getSavedIcon(context: Context): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(ICON_NAME, null)
}
