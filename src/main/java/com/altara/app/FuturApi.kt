/*
 * Runs HTTP calls to one site on a background thread and hands each result to its callback on the
 * main thread, sharing the session with the WebView cookie store. Each request takes its headers
 * from authHeaders, which reads the stored cookies and the device language. Any Set-Cookie a
 * response returns is written back into that store, so later requests and web pages use the same
 * session. appLang limits the device language to a supported set and feeds both the
 * Accept-Language header and the language cookie.
 */
package com.altara.app

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit

object FuturApi {
    private const val SITE_URL = "https://cities-portal.example"

    private val mainHandler = Handler(Looper.getMainLooper())
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * Built on first use and then shared by every request, with 20-second connect, read and write
     * timeouts.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
    }

    fun get(path: String, callback: (ApiResult) -> Unit) = request(path, "GET", null, callback)

    fun post(path: String, body: JSONObject = JSONObject(), callback: (ApiResult) -> Unit) =
        request(path, "POST", body, callback)

    /**
     * Full URLs, http or https, pass through unchanged; anything else is appended to the site URL,
     * so a path such as "/api/auth/logout" must begin with a slash.
     */
    fun url(path: String): String = if (path.startsWith("http")) path else "$SITE_URL$path"
    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    fun appLang(): String {
        return when (Locale.getDefault().language.lowercase(Locale.US)) {
            "ar", "de", "es", "fr", "hi", "id", "in", "it", "ja", "ko", "pt", "ru", "th", "tr", "vi", "zh" -> {
                // "in" is the older code for Indonesian and is sent as "id"; unlisted languages
                // such as "nl" fall back to "en".
                val lang = Locale.getDefault().language.lowercase(Locale.US)
                if (lang == "in") "id" else lang
            }
            else -> "en"
        }
    }

    fun syncWebsiteLanguage() {
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // Max-Age of 31536000 seconds keeps the cookie for 365 days.
        cookies.setCookie(SITE_URL, "ff-lang=${appLang()}; Path=/; Max-Age=31536000; SameSite=Lax")
        cookies.flush()
    }

    private fun request(path: String, method: String, body: JSONObject?, callback: (ApiResult) -> Unit) {
        // Every call starts a new thread, because a blocking execute cannot run on the main
        // thread.
        Thread {
            val targetUrl = url(path)
            val builder = Request.Builder().url(targetUrl)
            authHeaders().forEach { (name, value) -> builder.header(name, value) }
            // A POST with a null body sends "{}".
            if (method == "POST") builder.post((body ?: JSONObject()).toString().toRequestBody(jsonType)) else builder.get()

            val result = try {
                client.newCall(builder.build()).execute().use { response ->
                    response.headers("Set-Cookie").forEach { CookieManager.getInstance().setCookie(SITE_URL, it) }
                    CookieManager.getInstance().flush()
                    val text = response.body?.string().orEmpty()
                    // A blank body gives null; a body that is not JSON throws, and the catch below
                    // turns that into a code-0 result.
                    val json = if (text.isBlank()) null else JSONObject(text)
                    // A message is set only for a failed status with parsed JSON, taking its
                    // "error" field or else the raw text.
                    ApiResult(response.code, json, if (!response.isSuccessful && json != null) json.optString("error", text) else null)
                }
            } catch (error: Exception) {
                // Code 0 marks a failure with no HTTP response, or a response that could not be
                // parsed.
                ApiResult(0, null, error.message)
            }
            mainHandler.post { callback(result) }
        }.start()
    }

    fun logout(callback: (ApiResult) -> Unit) {
        post("/api/auth/logout") { result ->
            CookieManager.getInstance().removeAllCookies {
                CookieManager.getInstance().flush()
                callback(result)
            }
        }
    }

    fun authHeaders(): Map<String, String> {
        val headers = mutableMapOf(
            "Accept-Language" to localeHeader(),
            "X-FutureCities-App" to BuildConfig.VERSION_NAME
        )
        // The Cookie header is added only when the store holds non-blank cookies for the site.
        CookieManager.getInstance().getCookie(SITE_URL)?.takeIf { it.isNotBlank() }?.let {
            headers["Cookie"] = it
        }
        return headers
    }

    private fun localeHeader(): String {
        val lang = appLang()
        // Only zh and pt get a regional tag; for example "en" gives "en,en;q=0.9,en;q=0.7".
        val preferred = when (lang) {
            "zh" -> "zh-CN"
            "pt" -> "pt-BR"
            else -> lang
        }
        // For example, "pt" gives "pt-BR,pt;q=0.9,en;q=0.7".
        return "$preferred,$lang;q=0.9,en;q=0.7"
    }
}
