/*
 * Checks that returning to the app shows an interstitial through the callback given to
 * enableAppReturnAds. Each instance loads an interstitial and enables app-return ads before its
 * test runs.
 */
package com.cleversolutions

import android.app.Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppReturnAdsTest {
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val manager = demoManager(controller.get())
    private val callback = RecordingCallback()

    init {
        manager.loadInterstitial()
        manager.enableAppReturnAds(callback)
        settle()
    }

    @After
    fun closeActivity() {
        controller.pause().stop().destroy()
    }

    private fun returnToApp() {
        // Stopping and then restarting the Activity stands for leaving the app and coming back.
        controller.pause().stop()
        controller.restart().resume()
        settle()
    }

    @Test
    fun appReturnShowsAnInterstitial() {
        returnToApp()
        assertEquals(listOf("shown"), callback.events)
        ShadowDialog.getLatestDialog().dismiss()
        settle()
        assertEquals(listOf("shown", "complete", "closed"), callback.events)
    }

    @Test
    fun skippedOrDisabledReturnShowsNothing() {
        // The skip covers only the next return, so the second return still shows an ad.
        manager.skipNextAppReturnAds()
        settle()
        returnToApp()
        assertEquals(emptyList<String>(), callback.events)
        returnToApp()
        assertEquals(listOf("shown"), callback.events)
        // A return while the ad is still on screen shows no other.
        returnToApp()
        assertEquals(listOf("shown"), callback.events)
        ShadowDialog.getLatestDialog().dismiss()
        // Disabling is done before the next return, which then adds no events.
        manager.disableAppReturnAds()
        settle()
        returnToApp()
        assertEquals(listOf("shown", "complete", "closed"), callback.events)
    }
}
