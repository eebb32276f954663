/*
 * Manages ads for one manager id: one unit each for interstitial and rewarded ads, one banner unit
 * per banner size, and a bitmask of enabled placements, all driven by an AdsInternalConfig. The
 * constructor registers the manager and queues ACTION_INIT. start then picks a demo, cached or
 * remote config, applyRemoteConfig stores it and updates consent, and completeInitialization
 * rebuilds every unit with the configured network lists and notifies init listeners. Most public
 * calls only wrap an action code and its arguments in ActionTask and hand it to CASHandler, so
 * state changes happen when the task runs. Units reach the manager only through a WeakReference.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ActivityTracker
import com.cleversolutions.internal.AdsConfigStore
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.AppReturnAds
import com.cleversolutions.internal.CASBannerInternal
import com.cleversolutions.internal.ManagerBuilderImpl
import com.cleversolutions.internal.ManagerRegistry
import com.cleversolutions.internal.PrefsStore
import com.cleversolutions.internal.RemoteConfigLoader
import com.cleversolutions.internal.SettingsImpl
import com.cleversolutions.internal.ConsentSettings
import com.cleversolutions.internal.bidding.BiddingSetup
import com.cleversolutions.internal.consent.ConsentManager
import com.cleversolutions.internal.content.BannerContent
import com.cleversolutions.internal.content.FullscreenContent
import java.lang.ref.WeakReference

/**
 * The builder is read during construction and again by start, through the queued ACTION_INIT task.
 */
internal class MediationManagerImpl(
    builder: ManagerBuilderImpl
) : MediationManager {

    /**
     * Starts as a default config and is replaced in start or applyRemoteConfig; each unit is given
     * the object held here when that unit is created.
     */
    var internalConfig: AdsInternalConfig = AdsInternalConfig()
        private set
    /**
     * ACTION_INIT_CALLBACK notifies these listeners and then clears them, while
     * ACTION_NO_CONNECTION notifies them without clearing.
     */
    val initListeners = CASEvent<InitializationListener>()
    /**
     * Initial unit with an empty network list; completeInitialization replaces it with one built
     * from internalConfig.Interstitial.
     */
    private var interstitialUnit = AdUnit(AdType.Interstitial, internalConfig, intArrayOf(), null)
    private var rewardedUnit = AdUnit(AdType.Rewarded, internalConfig, intArrayOf(), null)
    /**
     * Keyed by banner size, so all banners of one size share a BannerUnit; completeInitialization
     * swaps the whole map for new units.
     */
    private var bannerUnits: MutableMap<AdSize, BannerUnit> = mutableMapOf()
    /**
     * Bitmask of enabled placements (see setPlacementEnabled); for example, 5 means banner and
     * rewarded are on and interstitial is off.
     */
    private var enabledFlags = builder.enabledFlags
    private var lastPageAdContent: LastPageAdContent? = null

    private val managerId = builder.managerId
    private val adLoadListeners = CASEvent<AdLoadCallback>()
    private val statusListeners = CASEvent<AdStatusListener>()

    /**
     * Set once initialization has completed.
     */
    var isInitialized = false
        private set

    init {
        // The builder's listener is added before ACTION_INIT is queued, so it is already
        // registered when initialization finishes.
        builder.initListener?.let { initListeners.add(it) }
        // One weak reference is shared by both initial units and the tracker, so none of them
        // keeps the manager alive.
        val reference = WeakReference(this)
        interstitialUnit.setManager(reference)
        rewardedUnit.setManager(reference)
        ActivityTracker.managers[managerID] = reference
        ActivityTracker.attachManager(this)
        // Initialization itself runs later as a CASHandler task, not inside the constructor.
        CASHandler.post(ActionTask(ACTION_INIT, builder))
    }

    override fun getLastPageAdContent(): LastPageAdContent? = lastPageAdContent

    override fun setLastPageAdContent(content: LastPageAdContent?) {
        // Content with an empty destinationURL is rejected and also drops any content set earlier;
        // null is accepted and clears the content.
        lastPageAdContent = if (content != null && content.destinationURL.isEmpty()) {
            Log.e("CAS", "Last Page Ad should always have a non-empty destination URL." +
                    " Please fill ad fields and try again to apply the content.")
            null
        } else {
            content
        }
    }

    override fun getManagerID() = managerId

    override fun getOnAdLoadEvent() = adLoadListeners

    override fun getOnStatusChanged() = statusListeners

    /**
     * Parsed as (enabledFlags and flag) == flag; flags 5 with Interstitial's flag 2 gives 0, so
     * the result is false.
     */
    override fun isEnabled(type: AdType) = enabledFlags and type.toFlag() == type.toFlag()

    override fun setEnabled(type: AdType, enable: Boolean) {
        if (MediationConfig.isDebugLog)
            Log.v("CAS", "Set enabled processing by user of type $type to $enable")

        // The change is applied later in setPlacementEnabled, so isEnabled called right after this
        // may still return the old value.
        CASHandler.runOnBackground(ActionTask(ACTION_SET_ENABLED, type, enable))
    }

    /**
     * Comparing with true makes any value other than true, null included, count as not demo.
     */
    override fun isDemoAdMode() = MediationConfig.isDemoMode == true

    override fun isFullscreenAdVisible() = FullscreenContent.isShowing

    override fun loadInterstitial() {
        CASHandler.runOnBackground(ActionTask(ACTION_LOAD_INTERSTITIAL))
    }

    override fun loadRewardedAd() {
        CASHandler.runOnBackground(ActionTask(ACTION_LOAD_REWARDED))
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        // The activity and callback travel as untyped task arguments and are cast back with as?,
        // so a wrong type arrives as null instead of throwing.
        CASHandler.runOnBackground(ActionTask(ACTION_SHOW_INTERSTITIAL, activity, callback))
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        CASHandler.runOnBackground(ActionTask(ACTION_SHOW_REWARDED, activity, callback))
    }

    /**
     * Reads the unit on the calling thread; before completeInitialization this is the initial
     * unit, which has no networks.
     */
    override fun isInterstitialReady() = interstitialUnit.isReady(true, true)

    override fun isRewardedAdReady() = rewardedUnit.isReady(true, false)

    override fun enableAppReturnAds(callback: AdCallback) {
        CASHandler.runOnBackground(ActionTask(ACTION_APP_RETURN_ADS_ENABLE, callback))
    }

    override fun disableAppReturnAds() {
        CASHandler.runOnBackground(ActionTask(ACTION_APP_RETURN_ADS_DISABLE))
    }

    override fun skipNextAppReturnAds() {
        CASHandler.runOnBackground(ActionTask(ACTION_APP_RETURN_ADS_SKIP))
    }

    /**
     * Returns the unit for size when type is Banner, and the type's own unit for Interstitial and
     * Rewarded. Returns null for any other type, or for a banner size that has no unit yet. With
     * bidding, the bidding pool's units are copied and their networkInfo values collected in the
     * same order; otherwise the mediation pool's own infos and units are returned.
     */
    override fun getInternalRef(
        type: AdType, bidding: Boolean, size: AdSize?
    ): Pair<List<MediationInfo>, List<MediationUnit>>? {
        val unit = if (type === AdType.Banner) {
            bannerUnits[size]
        } else {
            getUnit(type)
        }
        if (unit != null)
            return if (bidding) {
                // toMutableList builds a new list, so later changes to the pool's unit list do not
                // affect the returned pair.
                val list = unit.biddingPool().units.toMutableList()
                val infos = ArrayList<MediationInfo>(list.size)
                for (item in list) infos.add(item.networkInfo)
                Pair(infos, list)
            } else Pair(unit.mediationPool().infos, unit.mediationPool().units.asList())
        return null
    }

    /**
     * Holds an action code plus up to two untyped arguments, and run casts them back for each
     * code. Codes that use a hard as cast throw ClassCastException when given the wrong type.
     */
    private inner class ActionTask(
        val code: Int,
        val arg: Any? = null,
        val extra: Any? = null
    ) : Runnable {

        override fun run() {
            when (code) {
                ACTION_INIT -> {
                    start(arg as ManagerBuilderImpl)
                }
                ACTION_NO_CONNECTION -> {
                    val config = InitialConfiguration(
                        "No connection", this@MediationManagerImpl
                    )
                    // next is read before the listener is called, so traversal goes on even if the
                    // listener removes itself; each exception is logged, so one failing listener
                    // does not stop the rest.
                    var node = initListeners.root
                    while (node != null) {
                        val next = node.next
                        try {
                            node.value.onCASInitialized(config)
                        } catch (e: Throwable) {
                            Log.e("CAS", "Catched SafeEvent", e)
                        }
                        node = next
                    }
                }
                // Re-entry point for completeInitialization when validateOrPost does not let it
                // run directly.
                ACTION_UPDATE_CONFIG -> {
                    completeInitialization()
                }
                ACTION_INIT_CALLBACK -> {
                    val config = InitialConfiguration(null, this@MediationManagerImpl)
                    // Same traversal as ACTION_NO_CONNECTION, then the list is cleared so each
                    // listener fires only once per successful initialization.
                    var node = initListeners.root
                    while (node != null) {
                        val next = node.next
                        try {
                            node.value.onCASInitialized(config)
                        } catch (e: Throwable) {
                            Log.e("CAS", "Catched SafeEvent", e)
                        }
                        node = next
                    }
                    initListeners.clear()
                }
                ACTION_LOAD_INTERSTITIAL -> {
                    interstitialUnit.reset()
                    interstitialUnit.load()
                }
                ACTION_SHOW_INTERSTITIAL -> {
                    interstitialUnit.show(
                        arg as? Activity, extra as? AdCallback, true
                    )
                }
                ACTION_LOAD_BANNER -> {
                    loadBanner(arg as CASBannerInternal, extra as? BannerContent)
                }
                ACTION_LOAD_REWARDED -> {
                    rewardedUnit.reset()
                    rewardedUnit.load()
                }
                ACTION_SHOW_REWARDED -> {
                    rewardedUnit.show(
                        arg as? Activity, extra as? AdCallback, false
                    )
                }
                ACTION_SET_ENABLED -> {
                    setPlacementEnabled(arg as AdType, extra as Boolean)
                }
                ACTION_SET_BANNER_SIZE -> {
                    // Nothing happens if no unit is registered under the old size.
                    bannerUnits[arg as AdSize]?.setNewSize(extra as AdSize)
                }
                ACTION_APP_RETURN_ADS_ENABLE -> {
                    AppReturnAds.enable(this@MediationManagerImpl, arg as AdCallback)
                }
                ACTION_APP_RETURN_ADS_DISABLE -> {
                    AppReturnAds.disable(this@MediationManagerImpl)
                }
                ACTION_APP_RETURN_ADS_SKIP -> {
                    AppReturnAds.skip()
                }
            }
        }
    }

    /**
     * Runs inside a background task. Enabling sets the bit, saves the whole mask to preferences
     * when a context is available, and asks the matching units to reload if needed. Disabling only
     * clears the bit.
     */
    private fun setPlacementEnabled(type: AdType, enable: Boolean) {
        val flag = type.toFlag()
        if (enable) {
            enabledFlags = enabledFlags or flag
            ActivityTracker.activityListener.contextOrNull?.let {
                PrefsStore.saveEnabledFlags(
                    PrefsStore.getPrefs(it), it, enabledFlags
                )
            }

            // Flags: 1 - banner, 2 - interstitial, 4 - rewarded
            when (flag) {
                1 -> {
                    bannerUnits.entries.forEach {
                        it.value.reloadIfNeeded()
                    }
                }
                2 -> {
                    interstitialUnit.reloadIfNeeded()
                }
                4 -> {
                    rewardedUnit.reloadIfNeeded()
                }
            }
        } else {
            // Clears the bit whether or not it was set. Flags 7 with flag 2 gives 7 or 2 = 7, then
            // 7 xor 2 = 5; flags 5 gives 5 or 2 = 7, then xor 2 = 5.
            enabledFlags = (enabledFlags or flag) xor flag
        }
    }

    /**
     * Runs once, from ACTION_INIT. It sets up network monitoring, global config and consent, then
     * chooses a config. In demo mode, ids without a dot finish at once with demoConfig and skip
     * both the cache and the remote step. Otherwise a cached config marked actual is applied, else
     * a RemoteConfigLoader is started.
     */
    fun start(builder: ManagerBuilderImpl) {
        // The builder's context service takes priority; the activity tracker supplies the context
        // otherwise.
        val context = (builder.contextService
            ?: ActivityTracker.activityListener).context
        CASHandler.startNetworkMonitor(context)

        MediationConfig.setup(builder, context)
        ConsentSettings.load(context)

        ConsentManager.setupFlow(builder)

        // Also loaded in demo mode, where it is used only if actual, and then only for the fields
        // applyRemoteConfig copies.
        val localConfig = AdsConfigStore.loadConfig(context, managerID)

        if (MediationConfig.checkDemoMode(context, builder.testMode)) {
            if (MediationConfig.isDebugLog)
                Log.d("CAS", "Apply DEMO ad data for test")

            internalConfig = AdsConfigStore.demoConfig()
            // The demo last-page ad is set only when the app has not set its own.
            if (getLastPageAdContent() == null)
                setLastPageAdContent(AdsConfigStore.demoLastPageAd())

            if (!managerID.contains('.')) {
                // Skip loading with remote config for instant initialize
                applyRemoteConfig(null)
                return
            }
        } else {
            // use cached or actual config
            internalConfig = localConfig
        }

        if (localConfig.actual) {
            if (MediationConfig.isDebugLog)
                Log.d("CAS", "Remote Settings loaded from cache")
            applyRemoteConfig(localConfig)
        } else {
            // Require load actual remote config
            if (MediationConfig.isDebugLog)
                Log.d("CAS", "Require update Remote Settings")
            // Given this manager and the current enabled mask; the listener and timeout come from
            // the builder.
            RemoteConfigLoader(
                context, this, enabledFlags,
                builder.remoteListener, builder.remoteTimeout
            ).load()
        }
    }

    /**
     * Called from ACTION_LOAD_BANNER. Before initialization a new unit gets an empty network list,
     * which completeInitialization later replaces while transferring the unit's state. The size is
     * saved to preferences only the first time that size is seen.
     */
    fun loadBanner(banner: CASBannerInternal, config: BannerContent?) {
        val wrapper = bannerUnits[banner.size]
        if (wrapper != null) {
            wrapper.addBanner(banner, config)
        } else {
            val bannerWrapper = if (isInitialized) {
                BannerUnit(
                    AdType.Banner, internalConfig, internalConfig.Banner, banner.size
                )
            } else {
                BannerUnit(
                    AdType.Banner, internalConfig, intArrayOf(), banner.size
                )
            }
            bannerWrapper.setManager(WeakReference(this))
            PrefsStore.saveBannerSize(
                PrefsStore.getPrefs(banner.context), banner.context, banner.size
            )
            bannerUnits[banner.size] = bannerWrapper
            bannerWrapper.addBanner(banner, config)
        }
    }

    fun changeBannerSize(from: AdSize, to: AdSize) {
        // Queued; when it runs, the unit registered under from is given the new size, if such a
        // unit exists.
        CASHandler.post(ActionTask(ACTION_SET_BANNER_SIZE, from, to))
    }

    fun notifyNoConnection() {
        // Uses CASHandler.main, not the runOnBackground path that the public API uses.
        CASHandler.main(ActionTask(ACTION_NO_CONNECTION))
    }

    fun queueBanner(banner: CASBannerInternal, config: BannerContent?) {
        CASHandler.post(ActionTask(ACTION_LOAD_BANNER, banner, config))
    }

    /**
     * Same traversal as for init listeners: next is saved first and each listener's exception is
     * logged. Runs on the caller's thread.
     */
    fun notifyAdStatus(status: AdStatusHandler) {
        var node = onStatusChanged.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdStatusChanged(status)
            } catch (e: Throwable) {
                Log.e("CAS", "Catched SafeEvent", e)
            }
            node = next
        }
    }

    /**
     * Banner and any other type return null; banner units live in bannerUnits instead.
     */
    fun getUnit(type: AdType) = when {
        type === AdType.Interstitial -> interstitialUnit
        type === AdType.Rewarded -> rewardedUnit
        else -> null
    }

    /**
     * A null config keeps the current internalConfig; the demo path in start passes null. In demo
     * mode, only server-controlled settings are copied onto the demo config, so its network lists
     * stay in place; otherwise the given config replaces it.
     */
    fun applyRemoteConfig(config: AdsInternalConfig?) {
        config?.let {
            if (MediationConfig.isDebugLog)
                Log.d("CAS", "Update Remote settings success")

            if (isDemoAdMode()) {
                // Allow change settings from server
                internalConfig.privacy = it.privacy
                internalConfig.consentFlow = it.consentFlow
                internalConfig.inter_delay = it.inter_delay
                internalConfig.banner_refresh = it.banner_refresh
                internalConfig.appName = it.appName
                internalConfig.Location = it.Location
                internalConfig.privacyPref = it.privacyPref
                internalConfig.userCountry = it.userCountry
                internalConfig.userIP = it.userIP
                internalConfig.sdkVersion = it.sdkVersion
            } else {
                internalConfig = it
            }
        }

        // Consent is updated from whichever config ended up current, before initialization
        // completes.
        ConsentSettings.update(internalConfig)
        ConsentManager.present()

        completeInitialization()
    }

    /**
     * May be reached from any thread. If validateOrPost returns false, this call stops, and the
     * ACTION_UPDATE_CONFIG task handed to it reruns this method when that task runs.
     */
    fun completeInitialization() {
        if (!CASHandler.validateOrPost(ActionTask(ACTION_UPDATE_CONFIG))) {
            return
        }

        // Settings, registry, mediation and bidding are set up from internalConfig before
        // isInitialized is set and before the units are rebuilt.
        val appContext = ActivityTracker.activityListener.context
        (CAS.settings as SettingsImpl).initialize(appContext, internalConfig)
        ManagerRegistry.register(this)
        MediationConfig.applyConfig(internalConfig)
        BiddingSetup.initialize(appContext, internalConfig, managerID)

        if (isDemoAdMode()) {
            // enabledFlags.toString(2) prints the mask in binary; for example, 5 prints as 101.
            Log.e("CAS", "Initialization complete in TEST AD MODE" +
                    " by CAS version: ${CAS.getSDKVersion()} for enabled placements: ${enabledFlags.toString(2)}" +
                    "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" +
                    "\nMake sure you replace these test ad mode to FALSE before publishing your app." +
                    "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
        } else {
            Log.d("CAS", "Initialization complete with id: $managerID" +
                    " by CAS version: ${CAS.getSDKVersion()} for enabled placements: ${enabledFlags.toString(2)}")
        }

        // loadBanner checks this flag to choose the network list for banner units it creates from
        // now on.
        isInitialized = true

        val weakRef = WeakReference(this)

        // Updating Banner wrapper
        val newBannerWrappers = mutableMapOf<AdSize, BannerUnit>()
        // Every existing banner unit is replaced and its state transferred, whatever the banner
        // flag is.
        for (entry in bannerUnits.entries) {
            val activateWrapper = BannerUnit(
                AdType.Banner, internalConfig, internalConfig.Banner, entry.key
            )
            activateWrapper.setManager(weakRef)
            activateWrapper.transferFrom(entry.value)
            newBannerWrappers[entry.key] = activateWrapper
        }
        bannerUnits = newBannerWrappers

        // Updating Interstitial wrapper
        val newInterstitialWrapper = AdUnit(
            AdType.Interstitial,
            internalConfig,
            internalConfig.Interstitial,
            null
        )
        newInterstitialWrapper.setManager(weakRef)
        // Parsed as (enabledFlags and 2) == 2: state moves over only when interstitial is enabled;
        // otherwise the new unit starts empty.
        if (enabledFlags and 2 == 2)
            newInterstitialWrapper.transferFrom(interstitialUnit)
        interstitialUnit = newInterstitialWrapper

        // Updating Rewarded wrapper
        val newRewardedWrapper = AdUnit(
            AdType.Rewarded, internalConfig, internalConfig.Rewarded, null
        )
        newRewardedWrapper.setManager(weakRef)
        // Same rule for rewarded, using bit 4.
        if (enabledFlags and 4 == 4)
            newRewardedWrapper.transferFrom(rewardedUnit)
        rewardedUnit = newRewardedWrapper

        // The callback task is queued only if a listener is waiting, and it clears the list after
        // notifying.
        if (initListeners.root != null) {
            CASHandler.main(ActionTask(ACTION_INIT_CALLBACK))
        }
    }

    /**
     * The codes only need to be distinct, since ActionTask.run matches them with when; the gaps in
     * the numbering have no effect.
     */
    private companion object {
        const val ACTION_INIT = 1
        const val ACTION_LOAD_INTERSTITIAL = 2
        const val ACTION_LOAD_REWARDED = 3
        const val ACTION_SHOW_INTERSTITIAL = 4
        const val ACTION_SHOW_REWARDED = 5
        const val ACTION_SET_ENABLED = 7
        const val ACTION_SET_BANNER_SIZE = 8
        const val ACTION_LOAD_BANNER = 11
        const val ACTION_INIT_CALLBACK = 15
        const val ACTION_APP_RETURN_ADS_ENABLE = 16
        const val ACTION_APP_RETURN_ADS_DISABLE = 17
        const val ACTION_APP_RETURN_ADS_SKIP = 18
        const val ACTION_UPDATE_CONFIG = 19
        const val ACTION_NO_CONNECTION = 20
    }
}
