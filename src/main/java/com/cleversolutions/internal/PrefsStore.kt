/*
 * Wraps the library's private shared preferences file and writes the enabled ad-type flags and the
 * banner size to it.
 */
package com.cleversolutions.internal

import android.content.Context
import android.content.SharedPreferences
import com.cleversolutions.ads.AdSize

internal object PrefsStore {
    fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("com.cleversolutions.ads", Context.MODE_PRIVATE)

    fun saveEnabledFlags(prefs: SharedPreferences, context: Context, flags: Int) {
        prefs.edit().putInt("enabled_flags", flags).apply()
    }

    fun saveBannerSize(prefs: SharedPreferences, context: Context, size: AdSize) {
        // Stored as width-x-height text, so AdSize.BANNER becomes "320x50".
        prefs.edit().putString("banner_size", "${size.width}x${size.height}").apply()
    }
}
