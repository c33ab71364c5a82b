package com.altara.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads card covers: the URLs are tried in order off the main thread, and the first 2xx answer
 * that decodes as an image is handed back on the main looper, or null when none does.
 */
object CoverImageLoader {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val client: OkHttpClient by lazy { OkHttpClient() }

    fun load(urls: List<String>, callback: (Bitmap?) -> Unit) {
        Thread {
            val bitmap = urls.firstNotNullOfOrNull { url -> runCatching { fetch(url) }.getOrNull() }
            mainHandler.post { callback(bitmap) }
        }.start()
    }

    private fun fetch(url: String): Bitmap? {
        val builder = Request.Builder().url(url)
        FuturApi.authHeaders().forEach { (name, value) -> builder.header(name, value) }
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) return null
            val bytes = response.body?.bytes() ?: return null
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }
}
