/*
 * Checks three things. FuturApi picks the app language from the default Locale and passes it to
 * the website's cookie and Accept-Language header. LocaleHelper falls back from localized fields
 * to per-language fields and then to raw fields. API replies are mapped into ApiResult. The first
 * test changes the JVM default Locale, and appLang, authHeaders and LocaleHelper all read it, so
 * @After restores it for later tests.
 */
package com.altara.app

import android.webkit.CookieManager
import com.altara.app.AppHost.idleUntil
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FuturApiTest {
    /**
     * JUnit creates a new instance for each test, so this holds the locale from before that test
     * changed it.
     */
    private val original = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(original)

    @Test
    fun languageFollowsTheDeviceLocale() {
        val langs = listOf("pt-BR", "in-ID", "zh-TW", "nl-NL", "en-US").associateWith {
            Locale.setDefault(Locale.forLanguageTag(it))
            FuturApi.appLang()
        }
        // Supported languages come down to their base code, in-ID gives id, and Dutch, which is
        // not supported, falls back to en.
        assertEquals(mapOf("pt-BR" to "pt", "in-ID" to "id", "zh-TW" to "zh", "nl-NL" to "en", "en-US" to "en"), langs)

        Locale.setDefault(Locale.forLanguageTag("pt-PT"))
        FuturApi.syncWebsiteLanguage()
        assertTrue(CookieManager.getInstance().getCookie("https://cities-portal.example").contains("ff-lang=pt"))
        // The header is built from the app language, not from the device region: pt-PT gives pt-BR
        // first, then pt at 0.9 and en at 0.7.
        assertEquals("pt-BR,pt;q=0.9,en;q=0.7", FuturApi.authHeaders()["Accept-Language"])
        // Country names follow the app language; an invalid code falls back to the raw field.
        assertEquals("Alemanha", LocaleHelper.countryName(JSONObject("""{"country":"Germany","countryCode":"DE"}""")))
        // D! is no valid country code, so the raw country field is returned unchanged.
        assertEquals("Germany", LocaleHelper.countryName(JSONObject("""{"country":"Germany","countryCode":"D!"}""")))
        // A countryLocalized field is used as it stands, without a country field being present.
        assertEquals("Deutschland", LocaleHelper.countryName(JSONObject("""{"countryLocalized":"Deutschland","countryCode":"DE"}""")))

        Locale.setDefault(Locale.forLanguageTag("zh-CN"))
        assertEquals("zh-CN,zh;q=0.9,en;q=0.7", FuturApi.authHeaders()["Accept-Language"])
        assertEquals("德国", LocaleHelper.countryName(JSONObject("""{"country":"德国","countryCode":"DE"}""")))
        // Under a Chinese locale, nameZh is chosen over nameEn.
        assertEquals("上海", LocaleHelper.cityName(JSONObject("""{"nameEn":"Shanghai","nameZh":"上海"}""")))
        assertEquals("天空渡轮", LocaleHelper.workTitle(JSONObject("""{"title":"天空渡轮","titleEn":"Sky Ferry"}""")))

        Locale.setDefault(Locale.US)
        assertEquals("Shanghai", LocaleHelper.cityName(JSONObject("""{"nameEn":"Shanghai","nameZh":"上海"}""")))
        assertEquals("上海", LocaleHelper.cityName(JSONObject("""{"nameZh":"上海"}""")))
        // nameLocalized wins over nameEn, even in an English locale.
        assertEquals("Local", LocaleHelper.cityName(JSONObject("""{"nameLocalized":"Local","nameEn":"Shanghai"}""")))
        assertEquals("Sky Ferry", LocaleHelper.workTitle(JSONObject("""{"title":"天空渡轮","titleEn":"Sky Ferry"}""")))
        assertEquals("天空渡轮", LocaleHelper.workTitle(JSONObject("""{"title":"天空渡轮"}""")))
        // An empty titleLocalized is still returned rather than titleEn, while an object with no
        // title fields at all gives "-".
        assertEquals("", LocaleHelper.workTitle(JSONObject("""{"titleLocalized":"","titleEn":"Sky Ferry"}""")))
        assertEquals("-", LocaleHelper.workTitle(JSONObject("{}")))
    }

    @Test
    fun repliesAreMappedToResults() {
        AppHost.startStubServer()
        val results = mutableMapOf<String, ApiResult>()
        // All three requests are in flight at once; their callbacks fill the map on the main
        // looper, and the test waits until all three have answered.
        for (path in listOf("/api/auth/me", "/api/discover", "/covers/neon-delta.png")) FuturApi.get(path) { results[path] = it }
        assertTrue(idleUntil { results.size == 3 })
        val signedOut = results.getValue("/api/auth/me")
        assertEquals(401, signedOut.code)
        assertFalse(signedOut.ok)
        // A failed reply takes its error text from the JSON body of the response.
        assertEquals("Not signed in", signedOut.error)
        assertTrue(results.getValue("/api/discover").let { it.ok && it.error == null })
        // A body that is no JSON counts as no usable reply.
        assertEquals(0, results.getValue("/covers/neon-delta.png").code)
    }
}
