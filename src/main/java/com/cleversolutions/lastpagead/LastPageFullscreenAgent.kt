/*
 * Shows the content in a full-screen Dialog on the Activity that unit.activity holds. The content
 * is captured when the ad loads, so later changes to the manager's content do not affect this ad.
 * Closing the dialog reports completion and then closing to the screen content.
 */
package com.cleversolutions.lastpagead

import android.app.Dialog
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.AdErrors
import com.cleversolutions.internal.content.FullscreenContent

/**
 * Shows the manager's last page ad content in a full-screen Dialog on the Activity of the show.
 * A tap opens its destination URL; closing it completes the ad.
 */
internal class LastPageFullscreenAgent : MediationAgent() {
    private var ad: LastPageAdContent? = null

    override fun requestAd() {
        ad = lastPageContent()
        if (ad == null) onAdFailedToLoad(AdErrors.fromCode(AdErrors.NO_FILL)) else onAdLoaded()
    }

    override fun tryShowFullscreenAd(content: FullscreenContent) {
        // Set first, because the dismiss listener reports through screenContent.
        setContentListener(content)
        val activity = unit.activity?.get()
        val ad = ad
        // The show fails if the Activity is gone or finishing, or if disposeAd has dropped the
        // content.
        if (activity == null || activity.isFinishing || ad == null)
            return content.onAgentShowFailed(this, "No Activity or content to show")
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(Button(activity).apply {
                text = "Close"
                // The button only dismisses the dialog; the dismiss listener does the reporting.
                setOnClickListener { dialog.dismiss() }
            })
            addView(TextView(activity).apply {
                text = ad.headline
                textSize = 24f
            })
            addView(TextView(activity).apply { text = ad.adText })
            setOnClickListener {
                onAdClicked()
                openDestination(activity, ad)
            }
        })
        dialog.setOnDismissListener {
            // With no screenContent, the dismissal reports nothing.
            screenContent?.let {
                it.onAgentCompleted(this)
                it.onAgentClosed(this)
            }
        }
        dialog.show()
        onAdShown()
    }

    override fun disposeAd() {
        ad = null
    }
}
