/*
 * Drives the web tab under Robolectric, from opening a portal path through link handling, error
 * pages and reload to the back chain. The launched activity's openWeb builds the portal URL and
 * headers. The test reads what the WebView was asked to load from Robolectric's shadow, then calls
 * the installed WebViewClient directly to play navigation and failure events. Every step shares
 * one WebView and one fragment, so order matters: the back checks at the end rely on the history
 * pushed just before them and on the web page sitting above the home screen.
 */
package com.altara.app

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import com.altara.app.AppHost.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebTabFragmentTest {
    /**
     * Builds a fake request for feeding the client. Only the URL and the main-frame flag vary, and
     * every request claims GET, a user gesture and no redirect, so the client's branches can turn
     * only on host and frame.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun webPageLoadsWithAuthAndHandlesLinksErrorsAndBack() {
        val activity = AppHost.launch().get()
        // The session cookie is stored for cities-portal.example, a different host from the one
        // loaded, yet the Cookie header checked below must still carry fc_session.
        CookieManager.getInstance().setCookie("https://cities-portal.example", "fc_session=abc; Path=/")
        // The path holds a repeated x and a fragment; the expected URL keeps both x values in
        // their order and leaves the fragment after the query.
        activity.openWeb("/membership?lang=fr&channel=paypal&x=1&x=2#paypal-checkout", "PayPal")
        // The WebView exists only after idling, so the test waits for it before taking its shadow.
        assertTrue(idleUntil { AppHost.webView(activity) != null })
        val web = AppHost.webView(activity)!!
        val shadow = shadowOf(web)
        // One lang parameter, at the end; the auth headers and the session cookie go along.
        assertEquals("https://app-portal.example/membership?channel=paypal&x=1&x=2&lang=en#paypal-checkout", shadow.lastLoadedUrl)
        // The fr in the path does not reach Accept-Language; the header names English at three
        // falling weights.
        assertEquals("en,en;q=0.9,en;q=0.7", shadow.lastAdditionalHttpHeaders["Accept-Language"])
        // The Cookie header is split on "; " and checked only for containment, so cookie order and
        // any other cookies are not pinned.
        assertTrue(shadow.lastAdditionalHttpHeaders["Cookie"]!!.split("; ").containsAll(listOf("ff-lang=en", "fc_session=abc")))
        assertEquals("PayPal", AppHost.title(activity))
        assertNotNull(activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)!!.navigationIcon)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        assertTrue(web.settings.userAgentString.endsWith(" FutureCitiesApp/1.5.28"))

        // Main-frame portal links are loaded again with the headers; others are left to the WebView.
        val client = shadow.webViewClient
        // Returning true means the client loads the link itself, and the expected URL shows
        // lang=ja rewritten to lang=en.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://app-portal.example/work/neon-delta?lang=ja")))
        assertEquals("https://app-portal.example/work/neon-delta?lang=en", shadow.lastLoadedUrl)
        // Another host is left to the WebView, and so is a sub-frame request, even on the portal
        // host.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://app-portal.example/embed", mainFrame = false)))
        client.onPageCommitVisible(web, "https://app-portal.example/work/neon-delta")
        // Once the page becomes visible, the client evaluates a script whose text names
        // __fcAppBridgeInstalled.
        assertTrue(shadow.lastEvaluatedJavascript.contains("__fcAppBridgeInstalled"))

        // A 404 on a sub-resource must not replace the page, so no data load happens.
        client.onReceivedHttpError(web, request("https://app-portal.example/img.png", mainFrame = false), WebResourceResponse("text/html", "UTF-8", 404, "Not Found", emptyMap(), null))
        assertEquals(null, shadow.lastLoadDataWithBaseURL)
        client.onReceivedHttpError(web, request("https://app-portal.example/x"), WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", emptyMap(), null))
        // A main-frame 503 swaps in an error page through loadDataWithBaseURL, and its text
        // carries the status code.
        assertTrue(shadow.lastLoadDataWithBaseURL.data.contains("错误码 503"))
        client.onReceivedError(web, request("https://app-portal.example/x"), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "lookup"
        })
        // A host-lookup failure replaces that with the network-failure page.
        assertTrue(shadow.lastLoadDataWithBaseURL.data.contains("网络连接失败"))

        val page = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as WebTabFragment
        page.reload()
        // Reload goes back to the tab's starting URL, not the neon-delta link loaded last, and the
        // lang rewrite gives the same result again.
        assertEquals("https://app-portal.example/membership?channel=paypal&x=1&x=2&lang=en#paypal-checkout", shadow.lastLoadedUrl)

        // Back goes through web history, then the stacked page, then closes the activity.
        shadow.pushEntryToHistory("https://app-portal.example/a")
        shadow.pushEntryToHistory("https://app-portal.example/b")
        activity.onBackPressedDispatcher.onBackPressed()
        // With two pushed entries canGoBack is true, so one back press makes exactly one goBack
        // call.
        assertEquals(1, shadow.goBackInvocations)
        while (web.canGoBack()) web.goBack()
        // With the web history drained, back pops the web page and returns to HomeFragment, whose
        // title is the app name.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is HomeFragment })
        assertEquals(activity.getString(R.string.app_name), AppHost.title(activity))
        activity.onBackPressedDispatcher.onBackPressed()
        // On the home screen, back finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
