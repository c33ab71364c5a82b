/*
 * Tests the map tab, which is a WebView. It checks the URL built from the mode, the city and the
 * language, and the app version header. It checks that the page stays hidden until it has loaded,
 * and that the 2D/3D toggle reads the city back from the page through JavaScript before it
 * reloads. The zoom controls appear only in globe mode. A second test checks that a debug city id
 * carrying extra query characters is refused.
 */
package com.altara.app

import android.content.Intent
import android.view.View
import com.altara.app.AppHost.clickText
import com.altara.app.AppHost.idleUntil
import com.altara.app.AppHost.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CitiesFragmentTest {
    @Test
    fun mapLoadsFlatAndGlobeKeepingTheSelectedCity() {
        // debug_city_id opens the map tab at that city.
        val activity = AppHost.launch(Intent().putExtra("debug_city_id", "lisbon")).get()
        val root = activity.findViewById<View>(R.id.fragmentContainer)!!
        val web = AppHost.webView(activity)!!
        assertEquals(activity.getString(R.string.city_discover), AppHost.title(activity))
        assertEquals("https://app-portal.example/discover?app=map&mode=flat&city=lisbon&lang=en", shadowOf(web).lastLoadedUrl)
        // The version header is sent with the load request, as an additional HTTP header.
        assertEquals("1.5.28", shadowOf(web).lastAdditionalHttpHeaders["X-FutureCities-App"])
        // The WebView is hidden at this point, and stays hidden until the page reports that it has
        // finished.
        assertEquals(View.GONE, web.visibility)
        val zoomIn = activity.getString(R.string.zoom_in)
        assertFalse(zoomIn in texts(root))

        // The page shows once it has loaded in the selected mode.
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        assertTrue(idleUntil { web.visibility == View.VISIBLE })
        clickText(root, activity.getString(R.string.map_3d))
        // The city chosen on the page is read back before the reload.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("searchParams.get('city')"))
        // The JavaScript result arrives JSON-encoded, with its quotes; the reloaded URL carries
        // the city without them.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("\"nairobi\"")
        assertTrue(idleUntil { shadowOf(web).lastLoadedUrl == "https://app-portal.example/discover?app=map&mode=globe&city=nairobi&lang=en" })
        clickText(root, zoomIn)
        // Zooming in passes a negative step of 0.75 to the page's zoomBy.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("zoomBy(-0.75)"))
        clickText(root, activity.getString(R.string.reset_view))
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("reset()"))

        clickText(root, activity.getString(R.string.map_2d))
        assertTrue(idleUntil { shadowOf(web).lastLoadedUrl == "https://app-portal.example/discover?app=map&mode=flat&city=nairobi&lang=en" })
        // The zoom controls go away again in flat mode.
        assertFalse(zoomIn in texts(root))
    }

    @Test
    fun invalidDebugCityIsIgnored() {
        // An id containing & and = could add its own query parameters; it is refused, and the
        // activity opens on the home tab instead of the map.
        val activity = AppHost.launch(Intent().putExtra("debug_city_id", "lisbon&mode=globe")).get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is HomeFragment)
    }
}
