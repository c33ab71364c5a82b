/*
 * Accepts a scanned QR text only when it is an http or https link to the same host and effective
 * port as the base URL, with a path of exactly /app/scan. It then takes the token query value and
 * returns it lowercased if it is 32 hex digits. Any other input gives null.
 */
package com.altara.app

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/** Validates QR scans — only official `/app/scan` links are trusted. */
object QrTokenParser {

    private val tokenPattern = Regex("^[a-fA-F0-9]{32}$")

    fun isToken(value: String?): Boolean =
        value != null && tokenPattern.matches(value)

    /** Returns normalized token when URL is our trusted QR format, otherwise null. */
    fun extractTrusted(raw: String, baseUrl: String): String? {
        val trimmed = raw.trim()
        val scanned = runCatching { URI(trimmed) }.getOrNull() ?: return null
        val base = runCatching { URI(baseUrl) }.getOrNull() ?: return null

        if (scanned.scheme !in setOf("http", "https")) return null
        if (!scanned.host.equals(base.host, ignoreCase = true)) return null
        if (effectivePort(scanned) != effectivePort(base)) return null
        if (scanned.path != "/app/scan") return null

        val token = scanned.rawQuery
            ?.split("&")
            ?.asSequence()
            ?.mapNotNull { part ->
                val pair = part.split("=", limit = 2)
                // Pairs without '=' are dropped, and the first decoded name equal to token wins.
                if (pair.size != 2) null
                else URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair[1], "UTF-8")
            }
            ?.firstOrNull { it.first == "token" }
            ?.second
            ?.trim()
            ?: return null

        if (!isToken(token)) return null
        return token.lowercase(Locale.US)
    }

    private fun effectivePort(uri: URI): Int = when {
        uri.port >= 0 -> uri.port
        uri.scheme.equals("https", true) -> 443
        else -> 80
    }
}
