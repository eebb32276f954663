package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.CASBannerInternal
import com.cleversolutions.internal.SettingsImpl
import com.cleversolutions.internal.content.BannerContent
import com.cleversolutions.internal.content.FullscreenContent

/**
 * The banner views of one size: each waiting view gets an agent of its own from the waterfall,
 * and its ad is refreshed every banner_refresh seconds.
 */
internal class BannerUnit(
    type: AdType,
    config: AdsInternalConfig,
    units: IntArray,
    size: AdSize
) : AdUnit(type, config, units, size) {

    private val banners = LinkedHashSet<CASBannerInternal>()
    private val waiting = ArrayDeque<CASBannerInternal>()

    /**
     * replaced is the content the banner showed when it asked; a request for an ad that was
     * replaced meanwhile is dropped.
     */
    fun addBanner(banner: CASBannerInternal, replaced: BannerContent?) {
        if (replaced !== banner.content) return
        banners.add(banner)
        if (banner !in waiting) waiting.add(banner)
        load()
    }

    override fun transferFrom(other: AdUnit) {
        other as BannerUnit
        banners.addAll(other.banners)
        waiting.addAll(other.waiting)
        super.transferFrom(other)
    }

    /**
     * The views of this unit that now have the given size go to the unit of that size.
     */
    fun setNewSize(size: AdSize) {
        for (banner in banners.filter { it.size == size }) {
            banners.remove(banner)
            waiting.remove(banner)
            manager?.loadBanner(banner, banner.content)
        }
    }

    override fun onReady(agent: MediationAgent) {
        super.onReady(agent)
        val banner = waiting.removeFirstOrNull() ?: return
        // The agent's view goes to this banner: a new agent takes its place in the waterfall.
        val units = mediationPool().units
        units[units.indexOf(agent)] = createAgent(agent.networkInfo)!!
        val content = BannerContent(agent as MediationBannerAgent, this, banner.adCallback)
        content.setLoadListener(null)
        agent.setContentListener(content)
        CASHandler.main { show(banner, content) }
        if (waiting.isNotEmpty()) load()
    }

    private fun show(banner: CASBannerInternal, content: BannerContent) {
        banner.content?.let {
            it.detach(banner)
            it.destroy()
        }
        banner.content = content
        if (content.attach(banner)) scheduleRefresh(banner, content)
    }

    private fun scheduleRefresh(banner: CASBannerInternal, content: BannerContent) {
        val seconds = (CAS.settings as SettingsImpl).bannerRefreshInterval
        if (seconds > 0) CASHandler.main(seconds * 1000L) { refresh(banner, content) }
    }

    private fun refresh(banner: CASBannerInternal, content: BannerContent) {
        if (banner.content !== content) return
        when {
            FullscreenContent.isShowing ->
                FullscreenContent.addPendingAction { refresh(banner, content) }
            !content.isRefreshable || content.isRefreshPaused -> scheduleRefresh(banner, content)
            else -> {
                content.markImpressionComplete()
                content.notifyImpressionComplete()
                banner.loadNextAd()
            }
        }
    }
}
