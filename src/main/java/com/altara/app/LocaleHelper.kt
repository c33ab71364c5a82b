/*
 * Picks display strings out of API JSON by language. A localized field from the server wins.
 * Otherwise Chinese or English fields are chosen by the device default locale. countryName can
 * also build the name from a region code through java.util.Locale, using the app language from
 * FuturApi.
 */
package com.altara.app

import java.util.Locale
import org.json.JSONObject

object LocaleHelper {
    fun isChinese(): Boolean {
        // Any Chinese variant counts, because only the language part is compared.
        return Locale.getDefault().language.lowercase(Locale.US) == "zh"
    }

    fun cityName(city: JSONObject): String {
        // A blank localized name is skipped. The English name falls back to nameZh only when the
        // nameEn key is absent.
        city.optString("nameLocalized").takeIf { it.isNotBlank() }?.let { return it }
        return if (isChinese()) city.optString("nameZh") else city.optString("nameEn", city.optString("nameZh"))
    }

    fun workTitle(work: JSONObject, fallback: String = "-"): String {
        // Here the localized field is returned whenever its key exists, even if it is blank,
        // unlike in cityName.
        return work.optString(
            "titleLocalized",
            if (isChinese()) work.optString("title", fallback)
            else work.optString("titleEn", work.optString("title", fallback))
        )
    }

    fun workTagline(work: JSONObject, fallback: String = ""): String {
        return work.optString(
            "taglineLocalized",
            if (isChinese()) work.optString("tagline", fallback)
            else work.optString("taglineEn", work.optString("tagline", fallback))
        )
    }

    /** Localized API field first, then the Android region name for the app language. */
    fun countryName(city: JSONObject): String {
        city.optString("countryLocalized").takeIf { it.isNotBlank() }?.let { return it }
        val fallback = city.optString("country")
        if (isChinese()) return fallback
        val code = city.optString("countryCode")
        if (code.isBlank()) return fallback
        // Bare zh and pt become region-qualified tags; other languages are used as they are.
        val tag = FuturApi.appLang().let { lang ->
            when (lang) {
                "zh" -> "zh-CN"
                "pt" -> "pt-BR"
                else -> lang
            }
        }
        val locale = Locale.forLanguageTag(tag)
        // An invalid code makes the builder throw, and a blank display name also falls back. For
        // example, code DE with app language fr gives Allemagne.
        return runCatching {
            Locale.Builder().setRegion(code).build().getDisplayCountry(locale)
        }.getOrDefault(fallback).ifBlank { fallback }
    }
}
