/*
 * Tests the QR login flow. ScanActivity starts the ZXing scan intent and turns its result into a
 * MainActivity intent. QrConfirmFragment moves through signed-out, ready, confirmed, cancelled and
 * invalid. QrTokenParser decides which links and tokens count. scan() builds a fresh ScanActivity
 * and feeds it a scanner result, and startedMain filters the started intents down to MainActivity.
 */
package com.altara.app

import android.app.Activity
import android.content.Intent
import android.view.View
import com.altara.app.AppHost.clickText
import com.altara.app.AppHost.idleUntil
import com.altara.app.AppHost.texts
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QrTest {
    /** ScanActivity after the scanner hands back [text]; null text is a cancelled scan. */
    private fun scan(text: String?): ScanActivity {
        // setup() lets ScanActivity start the scanner on its own, and that request is then read
        // from the shadow's queue.
        val activity = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        val scanIntent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", scanIntent.intent.action)
        assertEquals("QR_CODE", scanIntent.intent.getStringExtra(Intents.Scan.FORMATS))
        // The scan request asks only for QR codes and carries the app's prompt text.
        assertEquals(activity.getString(R.string.scan_prompt), scanIntent.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE))
        // A cancelled scan is given as RESULT_CANCELED with no data.
        if (text == null) shadowOf(activity).receiveResult(scanIntent.intent, Activity.RESULT_CANCELED, null)
        else shadowOf(activity).receiveResult(scanIntent.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        return activity
    }

    /** The MainActivity intent that the scan started, if any (the scanner's own launch is skipped). */
    private fun startedMain(activity: ScanActivity): Intent? =
        shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == MainActivity::class.java.name }

    @Test
    fun scanOpensATrustedTokenAndRejectsOtherTexts() {
        // Recreated while the scanner is open, it launches no second one and still takes the result.
        val controller = Robolectric.buildActivity(ScanActivity::class.java).setup()
        // The request intent is kept from the first instance, because the recreated one starts
        // none.
        val request = shadowOf(controller.get()).nextStartedActivityForResult.intent
        val trusted = controller.recreate().get()
        assertNull(shadowOf(trusted).nextStartedActivityForResult)
        // Spaces around the text and an uppercase token are accepted; the token is passed on
        // lowercased.
        shadowOf(trusted).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, " https://app-portal.example/app/scan?token=0A1B2C3D4E5F60718293A4B5C6D7E8F9 "))
        val started = startedMain(trusted)!!
        assertEquals("0a1b2c3d4e5f60718293a4b5c6d7e8f9", started.getStringExtra("qr_token"))
        // These exact flags bring an existing MainActivity to the front instead of stacking a new
        // one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, started.flags)
        // ScanActivity finishes in each case shown: an accepted link, a refused link and a
        // cancelled scan.
        assertTrue(trusted.isFinishing)

        val untrusted = scan("https://evil.example/app/scan?token=0a1b2c3d4e5f60718293a4b5c6d7e8f9")
        // A link from another host is refused with the qr_invalid toast, and no MainActivity is
        // started.
        assertEquals(untrusted.getString(R.string.qr_invalid), ShadowToast.getTextOfLatestToast())
        assertNull(startedMain(untrusted))
        assertTrue(untrusted.isFinishing)

        val empty = scan(null)
        assertNull(startedMain(empty))
        assertTrue(empty.isFinishing)
    }

    @Test
    fun loginRequestsAreConfirmedOrCancelledOnceSignedIn() {
        val token = "0a1b2c3d4e5f60718293a4b5c6d7e8f9"
        val activity = AppHost.launch(Intent().putExtra("qr_token", token)).get()
        val root = activity.findViewById<View>(R.id.fragmentContainer)!!
        fun shows(id: Int) = idleUntil { activity.getString(id) in texts(root) }
        // Signed out, the server answers 401 and the page asks for a login.
        assertTrue(shows(R.string.login_with_web))
        assertEquals(activity.getString(R.string.qr_title), AppHost.title(activity))

        AppHost.signIn(activity)
        // Signing in does not refresh the page, so retry has to ask the server again.
        clickText(root, activity.getString(R.string.retry))
        assertTrue(shows(R.string.qr_ready))
        assertTrue(activity.getString(R.string.qr_device_summary, "Chrome on Linux") in texts(root))
        // The account line starts with the signed-in account's display name.
        assertTrue(texts(root).any { it.startsWith("Account: Ada Stand-in") })
        clickText(root, activity.getString(R.string.qr_confirm))
        assertTrue(shows(R.string.qr_confirmed))
        clickText(root, activity.getString(R.string.qr_return_previous))
        // Returning to the previous screen pops every pushed page.
        assertTrue(idleUntil { activity.supportFragmentManager.backStackEntryCount == 0 })

        activity.openQrConfirm(token)
        // Opening a token that was already confirmed shows it as confirmed instead of asking
        // again.
        assertTrue(shows(R.string.qr_confirmed))
        activity.openQrConfirm("1b2c3d4e5f60718293a4b5c6d7e8f90a")
        assertTrue(shows(R.string.qr_ready))
        clickText(root, activity.getString(R.string.qr_cancel))
        assertTrue(shows(R.string.qr_cancelled))
        activity.openQrConfirm("ffffffffffffffffffffffffffffffff")
        // This token is well formed, so the parser lets it through, and it is the server's answer
        // that leads to qr_invalid.
        assertTrue(shows(R.string.qr_invalid))
    }

    @Test
    fun tokenParserTrustsOnlyTheOfficialScanLink() {
        val base = "https://app-portal.example"
        val token = "0123456789abcdef0123456789abcdef"
        // When the token parameter appears twice, the first value is taken, and other parameters
        // are ignored.
        assertEquals(token, QrTokenParser.extractTrusted("$base/app/scan?x=1&token=$token&token=ffffffffffffffffffffffffffffffff", base))
        // The host is matched without regard to case, an explicit :443 counts as the default port,
        // and the token comes back lowercased.
        assertEquals(token, QrTokenParser.extractTrusted("https://APP-PORTAL.example:443/app/scan?token=${token.uppercase()}", base))
        // The links refused are: a host with a further suffix, another port, http, another scheme,
        // a trailing slash on the path, a token of 31 characters, a non-hex character, a parameter
        // with no value, and text that is no URL.
        for (bad in listOf(
            "https://app-portal.example.evil/app/scan?token=$token",
            "https://app-portal.example:8443/app/scan?token=$token",
            "http://app-portal.example/app/scan?token=$token",
            "ftp://app-portal.example/app/scan?token=$token",
            "$base/app/scan/?token=$token",
            "$base/app/scan?token=${token.drop(1)}",
            "$base/app/scan?token=${token.dropLast(1)}g",
            "$base/app/scan?token",
            "not a url",
        )) assertNull(bad, QrTokenParser.extractTrusted(bad, base))
        assertTrue(QrTokenParser.isToken(token.uppercase()))
        // isToken refuses a trailing newline and null.
        assertTrue(!QrTokenParser.isToken("$token\n") && !QrTokenParser.isToken(null))
    }
}
