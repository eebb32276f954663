/*
 * Builds and shows a non-cancelable consent dialog for an Activity and hands the user's choice to
 * ConsentManager. The class is a Runnable: ConsentManager passes it to CASHandler.main, and run()
 * inflates the layout and colors the logo, links and accept button with the theme's colorPrimary
 * or a fallback blue. It then fills the body text and agreement rows and shows the dialog. Accept
 * and decline clicks come back through onClick, which dismisses the dialog that run() stored in
 * the dialog field and posts the save through CASHandler.post.
 */
package com.cleversolutions.internal.consent

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.PaintDrawable
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.cleversolutions.ads.android.R
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ConsentSettings

internal class ConsentDialog(private val activity: Activity) : View.OnClickListener, Runnable {

    private var dialog: AppCompatDialog? = null

    private fun saveConsentFromView(consent: Boolean, view: View) {
        ConsentManager.onConsentResult(consent, view.context)
    }

    override fun onClick(view: View?) {
        // Any other view id, or a null view, returns without action, so only the two buttons
        // produce a result.
        val consent = when (view?.id) {
            R.id.consentAccept -> true
            R.id.consentDecline -> false
            else -> return
        }
        // Disabling the clicked view keeps a repeated tap from posting a second result while the
        // dialog is being dismissed.
        view!!.isEnabled = false
        dialog?.dismiss()
        CASHandler.post {
            saveConsentFromView(consent, view)
        }
    }

    override fun run() {
        dialog = buildConsentDialog(activity)
        val accentColor = TypedValue()
        // resolveAttribute returns false when the theme has no colorPrimary; the fallback color is
        // then written into the same TypedValue so all later uses read accentColor.data.
        val hasAccentTheme = activity.theme.resolveAttribute(R.attr.colorPrimary, accentColor, true)
        if (!hasAccentTheme)
            accentColor.data = Color.rgb(25, 118, 210)
        val titleTextColor = getContrastingTextColor(accentColor.data)
        dialog?.apply {
            findViewById<ImageView>(R.id.protectionLogo)?.run {
                setColorFilter(accentColor.data, PorterDuff.Mode.SRC_IN)
            }
            findViewById<TextView>(R.id.consentBody)?.run {
                text = buildPrivacyBody(activity)
                movementMethod = LinkMovementMethod.getInstance()
                setLinkTextColor(accentColor.data)
            }
            findViewById<Button>(R.id.consentAccept)?.run {
                setOnClickListener(this@ConsentDialog)
                // With a theme accent, API 21+ tints the existing button background, while older
                // versions replace it with a rounded shape; both use the contrasting text color.
                // Without a theme accent, the button always gets the rounded shape in the fallback
                // blue with white text.
                if (hasAccentTheme) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        backgroundTintList = ColorStateList.valueOf(accentColor.data)
                    else
                        setRoundedBackground(this, accentColor.data)
                    setTextColor(titleTextColor)
                } else {
                    setRoundedBackground(this, accentColor.data)
                    setTextColor(Color.WHITE)
                }
            }
            findViewById<TextView>(R.id.consentDecline)?.run {
                setOnClickListener(this@ConsentDialog)
            }
            findViewById<LinearLayout>(R.id.consentAgrees)?.run {
                addAgreementRow(
                    this,
                    "You would like a personalized ad experience",
                    R.drawable.cas_megaphone
                )
                addAgreementRow(
                    this,
                    "You help to keep our content free and accessible for everyone.",
                    R.drawable.cas_heart
                )
                // A third agreement row is added only when ConsentSettings.getRegulationType()
                // returns 2.
                if (ConsentSettings.getRegulationType() == 2)
                    addAgreementRow(this, "You are over the age 13", R.drawable.cas_file)
            }
            show()
        }
    }

    private fun buildConsentDialog(activity: Activity) =
        AppCompatDialog(activity, R.style.CASConsentDialog).apply {
            setContentView(R.layout.cas_consent_dialog)
            // Because the dialog cannot be cancelled, the only way to close it is through onClick,
            // so a consent result is always recorded when it closes.
            setCancelable(false)
        }

    /**
     * Below API 24 the channels are weighted directly. For the fallback rgb(25, 118, 210) that
     * gives 0.021 + 0.331 + 0.059 ≈ 0.411, which is under 0.5, so the text is white; lighter
     * accents get black.
     */
    private fun getContrastingTextColor(color: Int): Int {
        val luminance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Color.luminance(color)
        } else {
            (Color.red(color) / 255.0 * 0.2126 + Color.green(color) / 255.0 * 0.7152 + Color.blue(color) / 255.0 * 0.0722).toFloat()
        }
        return if (luminance < 0.5) Color.WHITE else Color.BLACK
    }

    private fun addAgreementRow(layout: ViewGroup, text: String, icon: Int) {
        // Converts 5 dp to pixels for the icon gap, truncated by toInt; a density of 2.0 gives 10
        // px.
        val dp5 = (5 * layout.context.resources.displayMetrics.density).toInt()
        val textView = TextView(layout.context)
        textView.text = text
        textView.setTextColor(Color.BLACK)
        textView.compoundDrawablePadding = dp5
        // The start-relative drawable puts the icon on the leading side in both left-to-right and
        // right-to-left layouts.
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
        layout.addView(textView)
    }

    private fun setRoundedBackground(view: View, color: Int) {
        val shape = PaintDrawable(color)
        // A corner radius of 100 px makes the corners of a normal-height button look fully
        // rounded.
        shape.setCornerRadius(100f)
        view.background = shape
    }

    /**
     * The body is HTML made from the app label and the privacy policy URL; the anchor becomes
     * tappable only because run() sets LinkMovementMethod on the TextView.
     */
    private fun buildPrivacyBody(context: Context): Spanned {
        val builder = StringBuilder()
        builder.append(
            context.packageManager.getApplicationLabel(context.applicationInfo)
        ).append(" personalizes your advertising experience by showing you ads that our partners believe are more relevant and useful to you. ")
            .append("Refer to our ").append("<a href=\"")
            .append(ConsentManager.getPrivacyPolicyUrl()).append("\">Privacy Policy</a>")
            .append(" for details.")

        // API 24+ uses the overload that takes flags; older versions fall back to the deprecated
        // single-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(builder.toString(), Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(builder.toString())
        }
    }
}
