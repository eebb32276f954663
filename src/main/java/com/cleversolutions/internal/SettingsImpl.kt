/*
 * Holds global settings; the banner refresh interval changes only when initialize copies a
 * config's banner_refresh into it.
 */
package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.ads.AdsSettings

internal class SettingsImpl : AdsSettings {
    /**
     * The default 2 is not the manual mode 5.
     */
    override var loadingMode = 2

    /**
     * Seconds between banner ads, from the applied config.
     */
    var bannerRefreshInterval = 30
        private set

    fun initialize(context: Context, config: AdsInternalConfig) {
        bannerRefreshInterval = config.banner_refresh
    }
}
