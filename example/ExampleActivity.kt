/*
 * onCreate does its work in a fixed order: it builds the manager, requests the two fullscreen
 * formats, binds a banner to the manager and queues its first ad, then lays out the banner and
 * both buttons vertically. The button fields are public so RunExample can tap them after setup.
 * PrintCallback tags each printed event with its format name.
 */
package com.cleversolutions.example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.CASBannerInternal

/**
 * An app's screen: a manager in test-ad mode, a banner, and buttons that show an interstitial and
 * a rewarded ad. Every callback is printed.
 */
class ExampleActivity : Activity() {
    lateinit var manager: MediationManager
    /**
     * Set in onCreate and read by RunExample after setup().
     */
    lateinit var interstitialButton: Button
    lateinit var rewardedButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manager = CAS.buildManager()
            .withManagerId("demo")
            .withAdTypes(AdType.Banner, AdType.Interstitial, AdType.Rewarded)
            .withInitListener { println("onCASInitialized: error = ${it.error}") }
            .withTestAdMode(true)
            .create(this)
        // Requested right after the manager is built so both ads can be cached before a button is
        // tapped.
        manager.loadInterstitial()
        manager.loadRewardedAd()

        val banner = CASBannerInternal(this)
        // Setting the manager ties the banner to this one; left unset, the banner would take the
        // last registered manager.
        banner.manager = manager
        banner.adCallback = PrintCallback("Banner")
        // Only a MediationManagerImpl acts on this call; the banner ignores any other manager.
        banner.loadNextAd()
        interstitialButton = Button(this).apply {
            text = "Interstitial"
            // A fresh PrintCallback per tap tags every printed event with the ad format.
            setOnClickListener { manager.showInterstitial(this@ExampleActivity, PrintCallback("Interstitial")) }
        }
        rewardedButton = Button(this).apply {
            text = "Rewarded"
            setOnClickListener { manager.showRewardedAd(this@ExampleActivity, PrintCallback("Rewarded")) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(banner)
            addView(interstitialButton)
            addView(rewardedButton)
        })
    }

    private class PrintCallback(private val name: String) : AdCallback {
        override fun onShown(ad: AdStatusHandler) = println("$name onShown: ${ad.network}")
        override fun onShowFailed(message: String) = println("$name onShowFailed: $message")
        override fun onClicked() = println("$name onClicked")
        override fun onComplete() = println("$name onComplete")
        override fun onClosed() = println("$name onClosed")
    }
}
