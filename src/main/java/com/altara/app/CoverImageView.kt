/*
 * Draws a cover card from stacked layers, in the order init adds them: FuturisticCoverArtView
 * fills the frame, a center-cropped remote bitmap may cover it, then a dark shade, a top-end badge
 * and a bottom-aligned title and subtitle column. bind fills every layer in one call and paints a
 * rounded two-color gradient as the view's own background. It then asks CoverImageLoader for the
 * image. Each bind stores a key built from its URLs, and a loader callback sets its bitmap only
 * while that key is still current, so a view rebound before a load finishes keeps the newer
 * content.
 */
package com.altara.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class CoverImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /**
     * Bottom layer, and the only artwork shown until a bitmap arrives, because bind clears image
     * first.
     */
    private val coverArt = FuturisticCoverArtView(context)
    private val image = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        alpha = 0.98f
    }
    private val shade = View(context)
    private val title = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTypeface(Typeface.DEFAULT_BOLD)
        textSize = 18f
        maxLines = 2
        ellipsize = android.text.TextUtils.TruncateAt.END
        setShadowLayer(7f, 0f, 2f, Color.argb(180, 0, 0, 0))
    }
    private val subtitle = TextView(context).apply {
        setTextColor(Color.argb(220, 255, 255, 255))
        textSize = 12f
        maxLines = 1
        ellipsize = android.text.TextUtils.TruncateAt.END
    }
    private val badge = TextView(context).apply {
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.argb(120, 0, 0, 0))
        textSize = 10f
        setTypeface(Typeface.DEFAULT_BOLD)
        setPadding(dp(context, 8), dp(context, 3), dp(context, 8), dp(context, 3))
    }
    /**
     * Joined URL list of the latest bind, checked in the loader callback to drop results from
     * earlier binds.
     */
    private var boundUrl: String? = null

    init {
        // Each later child draws above the earlier ones, so the text sits over the shade, and the
        // shade over the image.
        addView(coverArt, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(shade, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(badge, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.END
            setMargins(0, dp(context, 8), dp(context, 8), 0)
        })
        val bottom = FrameLayout(context).apply {
            setPadding(dp(context, 14), 0, dp(context, 14), dp(context, 14))
        }
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.BOTTOM
            addView(title, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            addView(subtitle, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        bottom.addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        addView(bottom, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun bind(
        imageUrl: String?,
        fallbackUrl: String?,
        from: String,
        to: String,
        titleText: String,
        subtitleText: String? = null,
        badgeText: String? = null,
        featured: Boolean = false
    ) {
        // Any string Color.parseColor rejects falls back to these fixed RGB defaults.
        val a = parseColor(from, Color.rgb(124, 92, 255))
        val b = parseColor(to, Color.rgb(24, 211, 224))
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(a, b)).apply {
            cornerRadius = dp(context, 14).toFloat()
        }
        coverArt.bind(a, b, titleText, badgeText.orEmpty())
        shade.setBackgroundColor(Color.argb(if (featured) 88 else 50, 0, 0, 0))
        title.text = titleText
        subtitle.text = subtitleText.orEmpty()
        // A blank subtitle hides the row just as a null one does, and GONE frees its space.
        subtitle.visibility = if (subtitleText.isNullOrBlank()) View.GONE else View.VISIBLE
        badge.text = badgeText.orEmpty()
        badge.visibility = if (badgeText.isNullOrBlank()) View.GONE else View.VISIBLE

        // Order is primary then fallback, and duplicates collapse after normalizing. For example,
        // "/a.jpg" and " /a.jpg " both become FuturApi.url("/a.jpg") and give one entry.
        val urls = listOfNotNull(normalizeUrl(imageUrl), normalizeUrl(fallbackUrl)).distinct()
        val key = urls.joinToString("|")
        // Set before clearing the image and starting the load, so a callback from a previous bind
        // compares against this new key and is ignored.
        boundUrl = key
        image.setImageDrawable(null)
        // With no usable URL, only the cover art shows.
        if (urls.isEmpty()) return
        CoverImageLoader.load(urls) { bitmap ->
            if (boundUrl == key && bitmap != null) image.setImageBitmap(bitmap)
        }
    }

    /**
     * Trims the input and returns null when it is blank. A value starting with "/" is resolved
     * through FuturApi.url, and any other value passes unchanged.
     */
    private fun normalizeUrl(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        return if (value.startsWith("/")) FuturApi.url(value) else value
    }

    /**
     * Catching every Exception makes a malformed color string yield the fallback instead of
     * failing the bind.
     */
    private fun parseColor(value: String, fallback: Int): Int = try {
        Color.parseColor(value)
    } catch (_: Exception) {
        fallback
    }
}
