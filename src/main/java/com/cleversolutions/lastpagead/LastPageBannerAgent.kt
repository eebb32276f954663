/*
 * Builds LastPage ads from the content stored on the agent's manager. The banner agent reports a
 * failure at once when there is no content. Otherwise it builds a TextView on the main thread and
 * reports the ad as loaded once the view exists. A tap reports the click and then opens the
 * destination through an ACTION_VIEW intent.
 */
package com.cleversolutions.lastpagead

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdErrors
import com.cleversolutions.internal.ActivityTracker

/**
 * The manager's last page ad content, or null: without it a LastPage agent fails to load.
 */
internal fun MediationAgent.lastPageContent() = unit.manager?.lastPageAdContent

/**
 * Opens the content's destination URL.
 */
internal fun openDestination(context: Context, content: LastPageAdContent) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(content.destinationURL))
    // The flag lets the intent start from a context that is not an Activity.
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Shows the manager's last page ad content as a banner view; a tap opens its destination URL.
 */
internal class LastPageBannerAgent(size: AdSize) : MediationBannerAgent(size) {
    private var view: TextView? = null

    override fun getView() = view

    override fun requestAd() {
        // Without content, no view is built and the load fails with NO_FILL.
        val content = lastPageContent() ?: return onAdFailedToLoad(AdErrors.fromCode(AdErrors.NO_FILL))
        CASHandler.main {
            val context = ActivityTracker.activityListener.context
            val density = context.resources.displayMetrics.density
            view = TextView(context).apply {
                text = "${content.headline}\n${content.adText}"
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.rgb(255, 236, 179))
                gravity = Gravity.CENTER
                // The AdSize is in dp and is scaled to pixels; 320×50 at density 2 gives 640×100.
                layoutParams = ViewGroup.LayoutParams(
                    (getSize().width * density).toInt(), (getSize().height * density).toInt()
                )
                setOnClickListener {
                    onAdClicked()
                    openDestination(context, content)
                }
            }
            // Called after view is set, so getView returns the new view when the load is reported.
            onAdLoaded()
        }
    }

    override fun disposeAd() {
        view = null
    }
}
