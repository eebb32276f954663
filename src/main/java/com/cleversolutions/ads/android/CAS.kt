/*
 * Static entry point: a single shared AdsSettings, the SDK version string that agents report, and
 * a new builder for each buildManager call.
 */
package com.cleversolutions.ads.android

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.internal.ManagerBuilderImpl
import com.cleversolutions.internal.SettingsImpl

object CAS {
    @JvmStatic
    val settings: AdsSettings = SettingsImpl()

    @JvmStatic
    fun getSDKVersion() = "1.0.0"

    @JvmStatic
    fun buildManager() = ManagerBuilderImpl()
}
