/*
 * Shared Robolectric helpers for the tests and for AppStart. A stub HTTPS server is started once
 * and then reused. The helpers launch the activity, wait by polling while they run the main
 * looper, and walk the view tree to read texts, find views by type and click by text. Both walks
 * are depth-first from the root, so their lists come in layout order. idleUntil is what lets
 * replies posted to the main looper reach the views, so tests call it after any step that waits on
 * a reply or on a fragment transaction.
 */
package com.altara.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.net.Socket
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowServiceManager

/**
 * The host's part for tests and the start example: the stub API server, Robolectric's missing
 * credential service, launching MainActivity and waiting for replies on the main looper.
 */
object AppHost {
    fun startStubServer() {
        // A second call in the same JVM finds the port open and reuses the running server.
        if (serverUp()) return
        val tls = System.getProperty("tls.dir")
        // The script gets the certificate and key from the tls.dir directory and is found under
        // stub.dir; its output is discarded.
        val process = ProcessBuilder("python3", "${System.getProperty("stub.dir")}/server.py", "$tls/cert.pem", "$tls/key.pem")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
        // The hook ends only a server started by this JVM; a server that was already running is
        // left alone.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 15_000
        while (!serverUp()) {
            // Fails with "stub server did not start" if the process dies, or if the port is still
            // closed after 15 seconds.
            check(process.isAlive && System.currentTimeMillis() < deadline) { "stub server did not start" }
            Thread.sleep(50)
        }
    }

    /**
     * The server counts as up as soon as a plain TCP connect to local port 443 succeeds; TLS is
     * not tried here.
     */
    private fun serverUp(): Boolean = runCatching { Socket("127.0.0.1", 443).close() }.isSuccess

    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        startStubServer()
        // Robolectric registers the credential service with no binder; without it CredentialManager
        // falls back to the provider named in the manifest for runs (stubs/credentials).
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // setup() takes the activity through create, start and resume and makes it visible before
        // it is returned.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean): Boolean {
        // The deadline is wall-clock time. Each round advances the looper 20 ms, then tests the
        // condition, then sleeps 20 ms so background threads can post. Because of this, idleUntil
        // { true } returns after a single round, which the tests use to flush pending main-looper
        // work.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun texts(root: View): List<String> {
        // A view that is not VISIBLE hides its whole subtree, so texts under gone or invisible
        // parents are left out.
        if (root.visibility != View.VISIBLE) return emptyList()
        // Blank texts are skipped, so empty labels do not appear in the list.
        val own = if (root is TextView && root.text.isNotBlank()) listOf(root.text.toString()) else emptyList()
        return own + if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it)) } else emptyList()
    }

    fun <T : View> find(root: View, type: Class<T>): List<T> {
        // isInstance also matches subclasses of the requested type.
        val own = if (type.isInstance(root)) listOf(type.cast(root)) else emptyList()
        return own + if (root is ViewGroup) (0 until root.childCount).flatMap { find(root.getChildAt(it), type) } else emptyList()
    }

    /** Clicks the nearest clickable view that holds the text. */
    fun clickText(root: View, text: String) {
        // Takes the first matching TextView that has a clickable ancestor; if none has one,
        // firstNotNullOf throws NoSuchElementException and the test fails.
        find(root, TextView::class.java).filter { it.text.toString() == text }.firstNotNullOf { view ->
            generateSequence<View>(view) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }
        }.performClick()
    }

    /** Signs in through the app's own Google sign-in and the stand-in provider. */
    fun signIn(activity: MainActivity) {
        activity.signInWithGoogle()
        // Sign-in counts as finished once the site cookie holds fc_session; check throws
        // IllegalStateException if that does not happen before the timeout.
        check(idleUntil { android.webkit.CookieManager.getInstance().getCookie("https://cities-portal.example").orEmpty().contains("fc_session") })
    }

    fun webView(activity: MainActivity): WebView? =
        find(activity.findViewById<View>(R.id.fragmentContainer)!!, WebView::class.java).firstOrNull()

    /**
     * Returns the URL last passed to loadUrl, or null when no WebView is shown.
     */
    fun loadedUrl(activity: MainActivity): String? = webView(activity)?.let { shadowOf(it).lastLoadedUrl }

    fun title(activity: MainActivity): String = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)!!.title.toString()

    fun selectTab(activity: MainActivity, item: Int) {
        activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav)!!.selectedItemId = item
        // A single looper round lets the tab's fragment transaction commit.
        idleUntil { true }
    }

    fun saveScreen(activity: MainActivity, file: File) {
        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out.
        val bitmap = android.graphics.Bitmap.createBitmap(root.width, root.height, android.graphics.Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value has no effect on the output.
        file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }
}
