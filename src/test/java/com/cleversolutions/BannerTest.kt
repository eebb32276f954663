/*
 * Checks LastPage banners: the view shown after a load, clicks, timed refresh, pausing a refresh,
 * resizing, and a request made before the manager is initialized.
 */
package com.cleversolutions

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.AdsConfigStore
import com.cleversolutions.internal.CASBannerInternal
import com.cleversolutions.internal.RemoteConfigLoader
import com.cleversolutions.internal.mediation.MediationManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val callback = RecordingCallback()

    /**
     * Builds a banner on the test Activity, attaches the manager and a recording callback, and
     * asks for the first ad.
     */
    private fun bannerOf(manager: MediationManager) = CASBannerInternal(activity).apply {
        setManager(manager)
        adCallback = callback
        loadNextAd()
        settle()
    }

    private fun waitRefresh() {
        // Moves the main looper's clock ahead 30 seconds, so delayed work due by then, such as a
        // scheduled refresh, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        settle()
    }

    @Test
    fun bannerJob() {
        val banner = bannerOf(demoManager(activity))
        assertEquals(1, banner.childCount)
        // The banner's only child is the agent's own view.
        assertSame(banner.content.getAgent().getView(), banner.getChildAt(0))
        assertEquals(listOf("shown"), callback.events)
        assertEquals("LastPage", callback.shown!!.network)

        banner.getChildAt(0).performClick()
        settle()
        assertEquals(listOf("shown", "clicked"), callback.events)
        // The click opens an ACTION_VIEW activity from the application context.
        val opened = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
    }

    @Test
    fun refreshReplacesTheAdUnlessPaused() {
        val banner = bannerOf(demoManager(activity))
        val first = banner.getChildAt(0)
        waitRefresh()
        val second = banner.getChildAt(0)
        // A refresh replaces the view instead of adding a second one.
        assertNotSame(first, second)
        assertEquals(1, banner.childCount)
        assertEquals(listOf("shown", "shown"), callback.events)

        // While paused, a refresh is scheduled again and the view stays the same.
        banner.content.getAgent().getRefreshPaused().set(true)
        waitRefresh()
        assertSame(second, banner.getChildAt(0))
    }

    @Test
    fun sizeChangeLoadsAnAdOfTheNewSize() {
        val manager = demoManager(activity)
        val banner = bannerOf(manager)
        val size = AdSize(300, 250)
        banner.size = size
        settle()
        assertEquals(size, banner.content.getAgent().getSize())
        // The new view's height in pixels is the size's height multiplied by density.
        assertEquals(size.height * activity.resources.displayMetrics.density,
            banner.getChildAt(0).layoutParams.height.toFloat())
        assertEquals(1, manager.getInternalRef(AdType.Banner, false, size)!!.second.size)
    }

    @Test
    fun bannerAskedBeforeInitializationCarriesOver() {
        // With this address the remote config does not arrive, so the banner waits until the test
        // applies a config itself.
        RemoteConfigLoader.baseUrl = "http://localhost:1"
        val manager = CAS.buildManager().withManagerId("app.banner").create(activity)
        manager.lastPageAdContent = AdsConfigStore.demoLastPageAd()
        val banner = bannerOf(manager)
        assertEquals(0, banner.childCount)
        (manager as MediationManagerImpl).applyRemoteConfig(AdsConfigStore.demoConfig())
        settle()
        assertEquals(1, banner.childCount)
        assertEquals(listOf("shown"), callback.events)
    }
}
