/*
 * Builds the home screen as one scrolling column. onCreateView shows a loading view and requests
 * /api/discover, and the callback then clears the column and shows either an error message with a
 * retry button or the full page. The page holds a logo and brand text, an optional hero card, two
 * action buttons and three horizontal strips for featured, trending and newest. Every tap goes
 * through the host activity cast to MainNavigator, so that activity must implement it.
 */
package com.altara.app

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import org.json.JSONArray
import org.json.JSONObject

class HomeFragment : Fragment() {
    /**
     * Set in onCreateView before any rendering; each render clears it first, so a response
     * replaces what was shown instead of adding to it.
     */
    private lateinit var content: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val (root, scrollContent) = MobileUi.screen(requireContext())
        content = scrollContent
        // The placeholder stays until the request callback clears the column.
        renderLoading()
        loadDiscover()
        return root
    }

    private fun renderLoading() {
        val context = requireContext()
        content.removeAllViews()
        content.addView(MobileUi.loading(context))
    }

    private fun loadDiscover() {
        FuturApi.get("/api/discover") { result ->
            if (!isAdded) return@get
            val context = requireContext()
            content.removeAllViews()
            if (!result.ok) {
                content.addView(MobileUi.empty(context, result.error ?: getString(R.string.network_error)))
                val retry = MobileUi.button(context, getString(R.string.retry))
                // Retry repeats the request without showing the loading view again, so the error
                // stays visible until the next response clears it.
                retry.setOnClickListener { loadDiscover() }
                content.addView(retry)
                return@get
            }
            // A successful result is expected to carry a JSON body; the !! throws if it does not.
            val json = result.json!!
            val featured = json.optJSONArray("featured")
            val trending = json.optJSONArray("trending")
            val newest = json.optJSONArray("newest")
            // Hero work: first entry of featured, else trending, else newest
            val hero = firstWork(featured) ?: firstWork(trending) ?: firstWork(newest)
            val logo = ImageView(context).apply {
                setImageResource(R.drawable.civilume_app_icon)
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = getString(R.string.app_name)
                layoutParams = LinearLayout.LayoutParams(context.dp(72), context.dp(72)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    bottomMargin = context.dp(8)
                }
            }
            content.addView(logo)
            content.addView(MobileUi.body(context, getString(R.string.brand_lockup)).apply {
                setPadding(0, 0, 0, context.dp(4))
            })
            content.addView(MobileUi.title(context, getString(R.string.home_title)))
            content.addView(MobileUi.body(context, getString(R.string.brand_campaign)).apply {
                setPadding(0, context.dp(7), 0, context.dp(2))
            })
            content.addView(MobileUi.body(context, getString(R.string.brand_meaning)).apply {
                setPadding(0, 0, 0, context.dp(12))
            })
            // The hero is null only when none of the three arrays starts with a JSON object.
            if (hero != null) {
                content.addView(MobileUi.heroWorkCard(context, hero) { openWork(hero) })
                content.addView(MobileUi.body(context, getString(R.string.story_home_intro)).apply {
                    setPadding(0, context.dp(4), 0, context.dp(10))
                })
            }
            val actions = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            actions.addView(MobileUi.button(context, getString(R.string.city_discover)).apply {
                // A zero width with weight 1 splits the row evenly between the two buttons, and
                // the 6dp inner margins leave a 12dp gap.
                layoutParams = LinearLayout.LayoutParams(0, context.dp(46), 1f).apply { setMargins(0, 0, context.dp(6), 0) }
                setOnClickListener { navigator().switchToCities() }
            })
            actions.addView(MobileUi.button(context, getString(R.string.scan_qr), primary = false).apply {
                layoutParams = LinearLayout.LayoutParams(0, context.dp(46), 1f).apply { setMargins(context.dp(6), 0, 0, 0) }
                setOnClickListener { navigator().startQrScanner() }
            })
            content.addView(actions)
            addWorkStrip(getString(R.string.featured), featured)
            addWorkStrip(getString(R.string.trending), trending)
            addWorkStrip(getString(R.string.newest), newest)
        }
    }

    private fun addWorkStrip(title: String, works: JSONArray?) {
        val context = requireContext()
        content.addView(MobileUi.sectionTitle(context, title))
        // A missing or empty array still gets its section title, followed by a no-data message.
        if (works == null || works.length() == 0) {
            content.addView(MobileUi.empty(context, getString(R.string.no_data)))
            return
        }
        val scroll = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false }
        val strip = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, context.dp(8), 0)
        }
        // At most 8 tiles per strip
        for (i in 0 until minOf(8, works.length())) {
            val work = works.optJSONObject(i) ?: continue
            strip.addView(MobileUi.workTile(context, work) { openWork(work) }.apply {
                layoutParams = LinearLayout.LayoutParams(context.dp(230), context.dp(170)).apply { setMargins(0, 0, context.dp(10), 0) }
            })
        }
        scroll.addView(strip)
        content.addView(scroll)
    }

    /**
     * Only index 0 is checked, so a first entry that is not an object gives null even if later
     * entries are objects.
     */
    private fun firstWork(works: JSONArray?): JSONObject? {
        if (works == null || works.length() == 0) return null
        return works.optJSONObject(0)
    }

    /**
     * The title falls back to the works library label only when the work has no title key.
     */
    fun openWork(work: JSONObject) {
        val key = work.optString("workKey")
        navigator().openWeb("/work/$key", work.optString("title", getString(R.string.works_library)))
    }

    /**
     * Throws if the fragment is detached or if the host activity does not implement MainNavigator.
     */
    private fun navigator(): MainNavigator = requireActivity() as MainNavigator
}
