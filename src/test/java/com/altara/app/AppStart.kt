package com.altara.app

import android.app.Activity
import android.content.Intent
import android.view.View
import com.altara.app.AppHost.idleUntil
import com.google.zxing.client.android.Intents
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The README's start command, an example and not a test (surefire's default includes skip it):
 * launches MainActivity under Robolectric as the launcher would, on the stub server, and prints
 * the screen it leads to. Options, as -D system properties: tab (home, map, works, creator,
 * mine); the intent extras qr_token, scan_path, open_web_path, open_web_title, debug_city_id;
 * scan, a text that the camera's stand-in hands to ScanActivity as the scanner's result (empty
 * for a cancelled scan), after which what ScanActivity starts is started.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @Test
    fun start() {
        var intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("scan")?.let { text ->
            AppHost.startStubServer()
            val scanner = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
            val request = shadowOf(scanner).nextStartedActivityForResult
            println("ScanActivity started the scanner: ${request.intent.action}")
            if (text.isEmpty()) shadowOf(scanner).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
            else shadowOf(scanner).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
            ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
            println("ScanActivity finished: ${scanner.isFinishing}")
            intent = shadowOf(scanner).nextStartedActivity?.takeIf { it.component?.className == MainActivity::class.java.name }
                ?: return println("ScanActivity started nothing else.")
            println("ScanActivity started MainActivity with qr_token=${intent.getStringExtra("qr_token")}")
        }
        for (name in listOf("qr_token", "scan_path", "open_web_path", "open_web_title", "debug_city_id")) {
            System.getProperty(name)?.let { intent.putExtra(name, it) }
        }
        val activity = AppHost.launch(intent).get()
        val tabs = mapOf("home" to R.id.nav_home, "map" to R.id.nav_map, "works" to R.id.nav_works, "creator" to R.id.nav_creator, "mine" to R.id.nav_mine)
        System.getProperty("tab")?.let { AppHost.selectTab(activity, tabs.getValue(it)) }
        // Lets the replies and cover images arrive.
        idleUntil(3_000) { false }

        println("Toolbar: ${AppHost.title(activity)}")
        println("Screen:")
        AppHost.texts(activity.findViewById<View>(R.id.fragmentContainer)!!).forEach { println("  $it") }
        AppHost.loadedUrl(activity)?.let { println("WebView asked to load: $it") }
        val file = File("target/start/screen.png").absoluteFile
        AppHost.saveScreen(activity, file)
        println("Screenshot: $file")
    }
}
