/*
 * Checks interstitial and rewarded ads from LastPage content. This covers loading, showing, clicks
 * and closing, the interval between interstitials, disabled types, manual loading, and rejected
 * content. The local demoManager records load events in loads. adView and closeAd work on the
 * Dialog that LastPageFullscreenAgent builds.
 */
package com.cleversolutions

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.PrefsStore
import com.cleversolutions.internal.mediation.MediationConfig
import com.cleversolutions.internal.mediation.MediationManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FullscreenAdsTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val loads = ArrayList<String>()

    /**
     * Wraps the shared demoManager and adds a listener that writes "loaded Type" or "failed Type:
     * error" into loads.
     */
    private fun demoManager(): MediationManager {
        val manager = demoManager(activity)
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {
                loads.add("loaded $type")
            }

            override fun onAdFailedToLoad(type: AdType, error: String) {
                loads.add("failed $type: $error")
            }
        })
        return manager
    }

    private fun adView() = ShadowDialog.getLatestDialog()
        .findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout

    private fun closeAd() {
        (adView().getChildAt(0) as Button).performClick()
        settle()
    }

    @Test
    fun interstitialJob() {
        val manager = demoManager()
        val statuses = ArrayList<String>()
        manager.onStatusChanged.add { statuses.add(it.status) }
        manager.loadInterstitial()
        settle()
        assertEquals(listOf("loaded Interstitial"), loads)
        assertTrue(manager.isInterstitialReady)

        val callback = RecordingCallback()
        manager.showInterstitial(activity, callback)
        settle()
        assertEquals(listOf("shown"), callback.events)
        assertEquals("LastPage", callback.shown!!.network)
        assertTrue(manager.isFullscreenAdVisible)
        // While its ad is on screen, the unit is not ready.
        assertFalse(manager.isInterstitialReady)

        adView().performClick()
        settle()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com", opened.dataString)

        closeAd()
        assertEquals(listOf("shown", "clicked", "complete", "closed"), callback.events)
        assertFalse(manager.isFullscreenAdVisible)
        // containsAll checks that the statuses are present but not their order.
        assertTrue(statuses.containsAll(listOf("Loading", "Loaded", "Shown", "Closed")))
        // The next ad loads by itself.
        assertTrue(manager.isInterstitialReady)
    }

    @Test
    fun rewardedJob() {
        val manager = demoManager()
        manager.loadRewardedAd()
        settle()
        assertTrue(manager.isRewardedAdReady)
        val callback = RecordingCallback()
        manager.showRewardedAd(activity, callback)
        settle()
        closeAd()
        assertEquals(listOf("shown", "complete", "closed"), callback.events)
    }

    @Test
    fun interstitialWaitsForInterval() {
        val manager = demoManager()
        manager.loadInterstitial()
        settle()
        manager.showInterstitial(activity, RecordingCallback())
        settle()
        closeAd()
        (manager as MediationManagerImpl).applyRemoteConfig(AdsInternalConfig().apply { inter_delay = 10 })
        settle()
        // The dismissal has just happened, so with a 10-second delay the interval has not yet
        // passed.
        assertFalse(manager.isInterstitialReady)
        val callback = RecordingCallback()
        manager.showInterstitial(activity, callback)
        settle()
        assertEquals(listOf("failed: Ad are not ready"), callback.events)
        // Ten seconds pass.
        MediationConfig.lastInterstitialDismissed.addAndGet(-10_000)
        // Moving the dismissal time back 10,000 ms makes the elapsed time reach 10 × 1000 ms, so
        // the interval check passes.
        assertTrue(manager.isInterstitialReady)
    }

    @Test
    fun disabledTypeDoesNotLoadUntilEnabled() {
        val manager = demoManager()
        manager.setEnabled(AdType.Interstitial, false)
        // While the type is disabled, the request is remembered but nothing loads and no load
        // event is sent.
        manager.loadInterstitial()
        settle()
        assertFalse(manager.isEnabled(AdType.Interstitial))
        assertFalse(manager.isInterstitialReady)
        assertEquals(emptyList<String>(), loads)
        manager.setEnabled(AdType.Interstitial, true)
        settle()
        // Enabling the type starts the remembered load without another load call.
        assertTrue(manager.isInterstitialReady)
        assertEquals(7, PrefsStore.getPrefs(activity).getInt("enabled_flags", 0))
    }

    @Test
    fun manualLoadingWaitsForTheApp() {
        val manager = demoManager()
        CAS.settings.loadingMode = 5
        manager.loadRewardedAd()
        settle()
        manager.showRewardedAd(activity, RecordingCallback())
        settle()
        closeAd()
        assertFalse(manager.isRewardedAdReady)
        CAS.settings.loadingMode = 2
    }

    @Test
    fun showWithoutAdFails() {
        val manager = demoManager()
        val callback = RecordingCallback()
        manager.showRewardedAd(activity, callback)
        settle()
        // Showing before any load fails with the not-ready error.
        assertEquals(listOf("failed: Ad are not ready"), callback.events)
    }

    @Test
    fun contentWithoutDestinationIsRejected() {
        val manager = demoManager()
        manager.lastPageAdContent = LastPageAdContent("Headline", "Text", "")
        // Content with an empty destination URL is rejected, and the getter returns null.
        assertNull(manager.lastPageAdContent)
        manager.loadInterstitial()
        settle()
        // With no content, the LastPage agent fails with No Fill.
        assertEquals(listOf("failed Interstitial: No Fill"), loads)
    }
}
