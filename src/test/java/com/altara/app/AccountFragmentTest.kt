/*
 * Drives the account tab against the stub server. It checks the signed-out screen, Google sign-in,
 * a payment page opened over the tab, and logout. The tests read the screen through AppHost.texts
 * and wait with idleUntil, because replies only reach the views while the main looper is run. The
 * second test checks that a logout whose reply arrives after the tab is left still clears the site
 * cookie, and that the signed-out screen shows on return.
 */
package com.altara.app

import android.view.View
import android.webkit.CookieManager
import com.altara.app.AppHost.clickText
import com.altara.app.AppHost.idleUntil
import com.altara.app.AppHost.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountFragmentTest {
    @Test
    fun googleSignInShowsTheAccountAndLogoutEndsTheSession() {
        val activity = AppHost.launch().get()
        AppHost.selectTab(activity, R.id.nav_mine)
        val root = activity.findViewById<View>(R.id.fragmentContainer)!!
        val google = activity.getString(R.string.google_sign_in)
        assertTrue(idleUntil { google in texts(root) })
        assertTrue(texts(root).containsAll(listOf(activity.getString(R.string.login_with_web), activity.getString(R.string.scan_qr))))

        clickText(root, google)
        // The signed-in line joins the account's email and the early-access status string with a
        // middle dot, so changing either part of that format breaks this match.
        val signedIn = "ada.stand-in@example.com · ${activity.getString(R.string.early_access_status)}"
        assertTrue(idleUntil { signedIn in texts(root) })
        // The cookie string is kept so the old session can be put back after logout.
        val session = CookieManager.getInstance().getCookie("https://cities-portal.example")
        clickText(root, activity.getString(R.string.paypal_payment))
        // The payment page opens in the tab's WebView; the URL carries the payment channel, the
        // app language and a fragment, and the toolbar takes the page's own title.
        assertTrue(idleUntil { AppHost.loadedUrl(activity) == "https://app-portal.example/membership?channel=paypal&lang=en#paypal-checkout" })
        assertEquals("PayPal", AppHost.title(activity))
        activity.onBackPressedDispatcher.onBackPressed()
        // The account is read again when the tab comes back.
        assertTrue(idleUntil { signedIn in texts(root) })

        clickText(root, activity.getString(R.string.logout))
        assertTrue(idleUntil { google in texts(root) })
        // The old session cookie no longer opens the account.
        CookieManager.getInstance().setCookie("https://cities-portal.example", session.split("; ").first { it.startsWith("fc_session") })
        var code = -1
        FuturApi.get("/api/auth/me") { code = it.code }
        assertTrue(idleUntil { code != -1 })
        // A 401 here shows that the server itself refuses the old session, not only that the app
        // dropped it.
        assertEquals(401, code)
    }

    @Test
    fun logoutThatEndsAfterTheScreenIsLeftStillSignsOut() {
        val activity = AppHost.launch().get()
        AppHost.signIn(activity)
        AppHost.selectTab(activity, R.id.nav_mine)
        val root = activity.findViewById<View>(R.id.fragmentContainer)!!
        assertTrue(idleUntil { activity.getString(R.string.logout) in texts(root) })
        clickText(root, activity.getString(R.string.logout))
        // The reply arrives once the account screen is gone.
        AppHost.selectTab(activity, R.id.nav_home)
        assertTrue(idleUntil { CookieManager.getInstance().getCookie("https://cities-portal.example") == null })
        AppHost.selectTab(activity, R.id.nav_mine)
        assertTrue(idleUntil { activity.getString(R.string.google_sign_in) in texts(root) })
    }
}
