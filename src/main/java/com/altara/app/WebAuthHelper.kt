/*
 * Shows the portal site in a WebView: configureWebView applies settings and installs
 * AuthWebViewClient, and loadUrl turns a path into a portal URL carrying the app language and
 * sends it with FuturApi.authHeaders(). The client routes main-frame portal navigations back
 * through loadUrl so they get the same headers and language. It also injects a script on each
 * portal page that hides the site's header and footer and stores the language, and it replaces
 * failed main-frame loads with a local error page. configureWebView should run before loadUrl,
 * since links are intercepted only once its client is set.
 */
package com.altara.app

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

object WebAuthHelper {

    /** Configures WebView settings, cookies and the client that loads site pages with auth headers. */
    fun configureWebView(webView: WebView, onPageFinished: ((WebView, String) -> Unit)? = null) {
        // Also called at each loadUrl, so it runs before every load made through this helper.
        FuturApi.syncWebsiteLanguage()
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookie acceptance is set per WebView, which is why the view is passed
            // here.
            setAcceptThirdPartyCookies(webView, true)
        }
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            // Secure portal pages may not load plain http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            // Keeps the default agent and appends a marker, e.g. a version name of 1.2 adds '
            // FutureCitiesApp/1.2'.
            userAgentString = "$userAgentString FutureCitiesApp/${BuildConfig.VERSION_NAME}"
        }

        // Replaces any earlier client; the optional callback is forwarded and runs only for portal
        // pages.
        webView.webViewClient = AuthWebViewClient(onPageFinished)
    }

    fun loadUrl(webView: WebView, path: String) {
        FuturApi.syncWebsiteLanguage()
        val url = when {
            path.startsWith("http") -> path
            else -> "https://app-portal.example$path"
        }
        webView.loadUrl(withAppLanguage(url), FuturApi.authHeaders())
    }

    private fun withAppLanguage(url: String): String {
        // Only portal URLs get the language parameter; other URLs are loaded unchanged.
        if (!url.startsWith("https://app-portal.example")) return url
        val uri = Uri.parse(url)
        // Rebuilds the query without any existing lang, keeping other parameters and their
        // repeated values in order, then appends the current language. For example, ?lang=en&id=3
        // with app language ja becomes ?id=3&lang=ja.
        val builder = uri.buildUpon().clearQuery()
        uri.queryParameterNames
            .filter { it != "lang" }
            .forEach { name ->
                uri.getQueryParameters(name).forEach { value ->
                    builder.appendQueryParameter(name, value)
                }
            }
        builder.appendQueryParameter("lang", FuturApi.appLang())
        return builder.build().toString()
    }

    private fun injectAppWebViewBridge(view: WebView?) {
        // Single quotes are removed because the value is pasted into single-quoted JavaScript
        // strings below.
        val lang = FuturApi.appLang().replace("'", "")
        // On its first run in a document, the script sets a window flag and hides header and
        // footer elements. It also hides short p or nav lines (up to 120 characters, with a
        // separator such as · or | and at least 3 of the listed hint words in any language). It
        // saves the language to localStorage and a one-year cookie, sets a zoomable viewport
        // unless the query has app=map, adds its style sheet once, and reruns the hiding on every
        // DOM change. Later injections only rerun the hiding.
        val js = """
            (function(){
              if (window.__fcAppBridgeInstalled) {
                if (window.__fcHideWebsiteFooter) window.__fcHideWebsiteFooter();
                return;
              }
              window.__fcAppBridgeInstalled = true;
              window.__fcHideWebsiteFooter = function(){
                try {
                  var isMapMode = location.search.indexOf('app=map') >= 0;
                  var isHome = location.pathname === '/';
                  document.documentElement.classList.add('fc-native-app');
                  if (document.body) {
                    document.body.classList.add('fc-native-app');
                    document.body.classList.toggle('fc-app-map', isMapMode);
                    document.body.classList.toggle('fc-app-home', isHome);
                  }
                  var nodes = document.querySelectorAll('header,[data-fc-app-header],footer,[data-fc-app-footer]');
                  nodes.forEach(function(node){ node.style.setProperty('display', 'none', 'important'); });
                  var footerTextHints = [
                    '城市地图', '作品库', '创作中心', '会员',
                    'City Map', 'Works', 'Creator', 'Membership',
                    '都市マップ', '作品', '創作', '会員',
                    '도시 지도', '작품', '창작', '멤버십'
                  ];
                  document.querySelectorAll('p,nav').forEach(function(node){
                    var text = (node.textContent || '').replace(/\s+/g, ' ').trim();
                    if (!text || text.length > 120) return;
                    var hits = footerTextHints.filter(function(hint){ return text.indexOf(hint) >= 0; }).length;
                    if (hits >= 3 && /[·•|]/.test(text)) {
                      node.style.setProperty('display', 'none', 'important');
                    }
                  });
                } catch (e) {}
              };
              try {
                localStorage.setItem('ff-lang', '$lang');
                localStorage.setItem('ff-app-shell', 'android');
                document.cookie = 'ff-lang=$lang;path=/;max-age=31536000;SameSite=Lax';
              } catch (e) {}
              try {
                var viewport = document.querySelector('meta[name="viewport"]');
                if (!viewport) {
                  viewport = document.createElement('meta');
                  viewport.setAttribute('name', 'viewport');
                  document.head.appendChild(viewport);
                }
                if (location.search.indexOf('app=map') < 0) {
                  viewport.setAttribute('content', 'width=device-width,initial-scale=1,minimum-scale=1,maximum-scale=5,user-scalable=yes');
                }
              } catch (e) {}
              try {
                if (!document.getElementById('fc-app-shell-style')) {
                  var style = document.createElement('style');
                  style.id = 'fc-app-shell-style';
                  style.textContent = [
                    'header,[data-fc-app-header],footer,[data-fc-app-footer]{display:none!important;}',
                    'html.fc-native-app,body.fc-native-app{overflow-x:hidden!important;}',
                    'body.fc-native-app:not(.fc-app-map){padding-top:0!important;padding-bottom:72px!important;}',
                    'body.fc-native-app:not(.fc-app-map) main{padding-bottom:72px!important;}',
                    'body.fc-native-app.fc-app-home{overflow:hidden!important;padding-bottom:0!important;}',
                    'body.fc-native-app.fc-app-home main{padding-bottom:0!important;}',
                    'body.fc-native-app.fc-app-home .future-home{height:100dvh!important;min-height:0!important;}',
                    '@media (orientation:landscape) and (max-height:700px){',
                    'body.fc-native-app:not(.fc-app-map) h1{font-size:clamp(40px,7vw,82px)!important;line-height:1.04!important;}',
                    'body.fc-native-app:not(.fc-app-map) section:first-of-type{min-height:calc(100vh - 64px)!important;padding-top:24px!important;padding-bottom:84px!important;}',
                    '}'
                  ].join('');
                  document.head.appendChild(style);
                }
              } catch (e) {}
              window.__fcHideWebsiteFooter();
              try {
                new MutationObserver(function(){ window.__fcHideWebsiteFooter(); })
                  .observe(document.documentElement, { childList: true, subtree: true });
              } catch (e) {}
            })();
        """.trimIndent()
        // Does nothing for a null view; no result callback is needed.
        view?.evaluateJavascript(js, null)
    }

    private fun showErrorPage(view: WebView?, code: Int) {
        val html = errorHtml(code)
        // Uses the portal as base URL so the error page belongs to that origin; no history URL is
        // given.
        view?.loadDataWithBaseURL("https://app-portal.example", html, "text/html", "UTF-8", null)
    }

    /**
     * A positive code is shown as a number; zero or below shows the generic connection message. So
     * WebViewClient's negative ERROR_ constants and missing codes fall back to that message, while
     * HTTP 404 shows 404.
     */
    private fun errorHtml(code: Int): String = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8">
            <meta name="viewport" content="width=device-width,initial-scale=1">
            <style>
              body{font-family:sans-serif;background:#07060d;color:#f5f3ff;
                display:flex;align-items:center;justify-content:center;min-height:100vh;margin:0;padding:24px;text-align:center}
              .box{max-width:340px}h1{font-size:22px;margin:0 0 12px}
              p{color:#a39fc0;font-size:14px;line-height:1.7;margin:0 0 16px}
              a{color:#18d3e0;font-weight:700;text-decoration:none}
            </style></head>
            <body><div class="box">
              <h1>无法访问未来城市</h1>
              <p>${if (code > 0) "错误码 $code" else "网络连接失败"}<br/>请确认手机已联网，并可访问服务器。</p>
              <p><a href="https://app-portal.example/app">点击重试</a></p>
            </div></body></html>
        """.trimIndent()

    /**
     * Holds only the optional page-finished callback; all other work goes through the helper's
     * private functions.
     */
    private class AuthWebViewClient(
        private val onPageFinishedCallback: ((WebView, String) -> Unit)?,
    ) : WebViewClient() {

        // Main-frame site navigations are reloaded through loadUrl so auth headers and language are attached.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url?.toString() ?: return false
            // Both prefix and host are checked, and only top-level navigations are taken over;
            // subframes and other sites return false and load normally.
            if (!url.startsWith("https://app-portal.example")) return false
            if (!request.url.host.equals("app-portal.example", ignoreCase = true)) return false
            if (!request.isForMainFrame) return false
            val path = url.removePrefix("https://app-portal.example").ifEmpty { "/" }
            loadUrl(view, path)
            return true
        }

        override fun onPageCommitVisible(view: WebView, url: String?) {
            if (url?.startsWith("https://app-portal.example") == true) {
                // Runs as soon as the new page is visible, before loading ends, so the site's
                // header and footer are hidden early. The script's install flag keeps the later
                // onPageFinished call from repeating the setup.
                injectAppWebViewBridge(view)
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            if (view != null && url?.startsWith("https://app-portal.example") == true) {
                injectAppWebViewBridge(view)
                // Fires after injection, and only for non-null views on portal URLs.
                onPageFinishedCallback?.invoke(view, url)
            }
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?,
        ) {
            // Only main-frame responses of 400 or more replace the page, so a failing image or
            // script leaves it as is.
            if (request?.isForMainFrame == true && (errorResponse?.statusCode ?: 0) >= 400) {
                showErrorPage(view, errorResponse?.statusCode ?: 0)
            }
        }

        @Deprecated("Deprecated in API 23")
        @Suppress("DEPRECATION")
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?,
        ) {
            // This older overload has no request object, so the failing URL's portal prefix
            // decides instead of the main-frame flag.
            if (failingUrl?.startsWith("https://app-portal.example") == true) {
                showErrorPage(view, errorCode)
            }
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?,
        ) {
            // Any main-frame failure, portal or not, shows the error page.
            if (request?.isForMainFrame == true) {
                showErrorPage(view, error?.errorCode ?: 0)
            }
        }
    }
}
