package com.altara.app

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import org.json.JSONArray

/** Map screen. Renders the web map in a WebView. Native shell adds only the
 *  2D/3D mode switch and globe controls. */
class CitiesFragment : Fragment() {

    private lateinit var root: LinearLayout
    /** Re-rendered on mode change so only the buttons for the active map stay interactive. */
    private lateinit var modeSlot: LinearLayout
    private var webView: WebView? = null
    private lateinit var progress: ProgressBar
    private lateinit var placeholder: LinearLayout
    private var mapMode = "flat"
    private var initialCityId: String? = null

    /**
     * This is read by loadMap, so it affects the first load only if set before the view is
     * created.
     */
    fun setInitialCityId(cityId: String?) {
        initialCityId = cityId
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        val ctx = requireContext()
        root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.fc_background))
            setPadding(dp(ctx, 10), dp(ctx, 10), dp(ctx, 10), dp(ctx, 10))
        }
        modeSlot = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        root.addView(modeSlot)
        renderModeSwitch()
        addMapPanel()
        return root
    }

    // Map panel: WebView + loading placeholder.
    private fun addMapPanel() {
        val ctx = requireContext()
        val card = MobileUi.card(ctx)
        val stack = FrameLayout(ctx).apply { setBackgroundColor(ContextCompat.getColor(ctx, R.color.fc_background)) }

        webView = WebView(ctx).apply {
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.fc_background))
            visibility = View.GONE
        }
        progress = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; progress = 0; visibility = View.GONE
        }
        placeholder = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.fc_background))
            addView(ProgressBar(ctx).apply { isIndeterminate = true })
            addView(TextView(ctx).apply {
                text = getString(R.string.loading)
                setTextColor(ContextCompat.getColor(ctx, R.color.fc_muted))
                textSize = 13f
                setPadding(0, dp(ctx, 10), 0, 0)
            })
        }

        val target = webView!!
        WebAuthHelper.configureWebView(target) { wview, _ ->
            val expectedMode = mapMode
            // Show the WebView after a short delay, and only if the loaded URL
            // still matches the selected mode.
            wview.postDelayed({
                // The isAdded check keeps this late callback from touching views after the
                // fragment is detached. A URL without the expected mode leaves the placeholder up
                // until a later load matches.
                if (isAdded && this.webView?.url?.contains("mode=$expectedMode") == true) {
                    this.webView?.visibility = View.VISIBLE
                    placeholder.visibility = View.GONE
                }
            }, 450)
        }
        target.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                // The bar is hidden at 0 and at 100, so it is visible only while a load is in
                // progress.
                progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
            }
        }
        stack.addView(target, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The placeholder is added after the WebView so it draws on top. The progress bar is added
        // last so it sits above both.
        stack.addView(placeholder, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        stack.addView(progress, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 3), Gravity.TOP))
        card.addView(stack, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Zero height with weight 1 lets the card fill the space left under the mode switch.
        root.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
            topMargin = dp(ctx, 6)
        })

        loadMap()
    }

    private fun renderModeSwitch() {
        val ctx = requireContext()
        modeSlot.removeAllViews()
        // Rebuilt on each mode change; globe controls are only shown in globe mode.
        modeSlot.addView(MobileUi.chipRow(ctx, mapModes(), mapMode) { if (it != null) switchMapMode(it) })
        if (mapMode == "globe") {
            // Globe zoom and reset as native buttons.
            modeSlot.addView(MobileUi.chipRow(ctx, globeControls(), null) { command ->
                when (command) {
                    "zoomIn" -> runGlobeControl("if (window.__fcGlobeControls) window.__fcGlobeControls.zoomBy(-0.75);")
                    "zoomOut" -> runGlobeControl("if (window.__fcGlobeControls) window.__fcGlobeControls.zoomBy(0.75);")
                    "reset" -> runGlobeControl("if (window.__fcGlobeControls) window.__fcGlobeControls.reset();")
                }
            })
        }
    }

    private fun loadMap() {
        val target = webView ?: return
        // The page stays hidden behind the placeholder until the load callback confirms the mode.
        target.visibility = View.GONE
        placeholder.visibility = View.VISIBLE
        progress.progress = 0
        // With no city this is empty. Otherwise the id is encoded, for example "&city=abc".
        val cityParam = initialCityId?.let { "&city=" + FuturApi.encode(it) }.orEmpty()
        // The mode=$mapMode parameter is what the delayed visibility check matches against.
        WebAuthHelper.loadUrl(target, "/discover?app=map&mode=$mapMode&lang=${FuturApi.appLang()}$cityParam")
    }

    /** Reads the city selected by the web page from the WebView's current URL
     *  (`?city=...`) and keeps it as the initial city; absent, malformed or
     *  blank values clear it. Calls [onCaptured] right away if the WebView is
     *  not shown. */
    private fun captureSelectedCity(onCaptured: () -> Unit) {
        val target = webView
        // A hidden WebView has not shown a page for the current mode, so the stored city is kept
        // unchanged.
        if (target == null || target.visibility != View.VISIBLE) {
            onCaptured()
            return
        }
        target.evaluateJavascript(
            """
(function(){
  try { return new URL(window.location.href).searchParams.get('city') || ''; }
  catch (e) { return ''; }
})();
""".trimIndent(),
        ) { rawValue ->
            val decoded = rawValue?.takeUnless { it == "null" }?.let {
                // evaluateJavascript returns the result JSON-encoded, so wrapping it in brackets
                // and reading element 0 unquotes it. For example, "paris" with its quotes becomes
                // ["paris"] and then paris. A parse failure yields null, which clears the city.
                runCatching { JSONArray("[$it]").optString(0) }.getOrNull()
            }
            initialCityId = decoded?.takeIf { it.isNotBlank() }
            onCaptured()
        }
    }

    /** Current URL of the map WebView, or null before it exists. */
    fun currentMapUrlForTesting(): String? = webView?.url

    /** Test hook for [switchMapMode]. */
    fun switchMapModeForTesting(nextMode: String) = switchMapMode(nextMode)

    private fun switchMapMode(nextMode: String) {
        // Only "flat" and "globe" are accepted. Reselecting the current mode does not reload.
        if (nextMode !in setOf("flat", "globe") || nextMode == mapMode) return
        // Preserve the city selected in the current 2D/3D page before the
        // page is replaced; the reload waits for the JavaScript callback.
        captureSelectedCity {
            // The callback is asynchronous and may run after the fragment is
            // detached; do nothing then.
            if (!isAdded) return@captureSelectedCity
            // The mode is set before both calls so the chips highlight the new mode, globe
            // controls appear or disappear, and the URL carries the new mode.
            mapMode = nextMode
            renderModeSwitch()
            loadMap()
        }
    }

    private fun mapModes(): List<Pair<String, String>> = listOf(
        "flat" to getString(R.string.map_2d),
        "globe" to getString(R.string.map_3d),
    )

    private fun globeControls(): List<Pair<String, String>> = listOf(
        "zoomIn" to getString(R.string.zoom_in),
        "zoomOut" to getString(R.string.zoom_out),
        "reset" to getString(R.string.reset_view),
    )

    /** Runs a globe control script on the page, only while the globe map is selected. */
    private fun runGlobeControl(script: String) {
        val target = webView ?: return
        // The mode is rechecked because a tap could arrive after switching away from globe.
        if (mapMode == "globe") target.evaluateJavascript(script, null)
    }

    override fun onDestroyView() {
        // Loading is stopped and the chrome client cleared before destroy so no further progress
        // callbacks reach this fragment's views.
        webView?.run {
            stopLoading()
            webChromeClient = null
            destroy()
        }
        super.onDestroyView()
    }
}
