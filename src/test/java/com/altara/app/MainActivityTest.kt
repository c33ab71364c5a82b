/*
 * Tests MainActivity's shell: the toolbar, the scan button and the bottom navigation, and the
 * screen and title each tab gives. It checks that a tab switch clears pushed pages and which tab
 * and pages survive recreation. It checks how the qr_token, scan_path and open_web extras push
 * pages, both at launch and on later intents. Finally, switchToWorks and switchToCities must open
 * their tab with a filter or city that is used only once.
 */
package com.altara.app

import android.content.Intent
import androidx.fragment.app.Fragment
import com.altara.app.AppHost.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Returns the fragment now in the container, or null if it is empty.
     */
    private fun current(activity: MainActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    @Test
    fun startsWithChromeAndEachTabShowsItsScreenAndTitle() {
        val controller = AppHost.launch()
        val activity = controller.get()
        assertNotNull(activity.findViewById(R.id.toolbar))
        assertNotNull(activity.findViewById(R.id.btnScan))
        val nav = activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav)!!
        assertTrue(current(activity) is HomeFragment)
        // The list ends on home, whose title is app_name, so the loop also checks that switching
        // back works.
        val tabs = listOf(
            R.id.nav_map to (CitiesFragment::class.java to R.string.city_discover),
            R.id.nav_works to (WorksFragment::class.java to R.string.works_library),
            R.id.nav_creator to (CreatorFragment::class.java to R.string.creator_center),
            R.id.nav_mine to (AccountFragment::class.java to R.string.account),
            R.id.nav_home to (HomeFragment::class.java to R.string.app_name),
        )
        for ((item, expected) in tabs) {
            nav.selectedItemId = item
            idleUntil { true }
            assertTrue(expected.first.isInstance(current(activity)))
            assertEquals(activity.getString(expected.second), AppHost.title(activity))
        }
        // A tab switch drops stacked pages; the tab survives recreation.
        activity.openWeb("/factory", "Factory")
        idleUntil { true }
        nav.selectedItemId = R.id.nav_creator
        // Selecting a tab leaves no back-stack entries.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        nav.selectedItemId = R.id.nav_works
        // recreate() rebuilds the activity from its saved state and returns a new instance.
        val recreated = controller.recreate().get()
        assertTrue(current(recreated) is WorksFragment)
        assertEquals(activity.getString(R.string.works_library), AppHost.title(recreated))
    }

    @Test
    fun intentExtrasOpenPagesAtStartAndLater() {
        // The token is 32 lowercase hex characters, the form the parser accepts.
        val token = "2c3d4e5f60718293a4b5c6d7e8f90a1b"
        val controller = AppHost.launch(Intent().putExtra("qr_token", token).putExtra("open_web_path", "/app").putExtra("open_web_title", "Login"))
        idleUntil { true }
        // Recreation restores these pages and opens none again.
        val activity = controller.recreate().get()
        idleUntil { true }
        // The QR page is pushed first and the web page above it.
        assertEquals(2, activity.supportFragmentManager.backStackEntryCount)
        assertTrue(current(activity) is WebTabFragment)
        assertEquals("Login", AppHost.title(activity))
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil { true }
        assertTrue(current(activity) is QrConfirmFragment)
        assertEquals(activity.getString(R.string.qr_title), AppHost.title(activity))

        // Later intents: an invalid qr_token is ignored; scan_path is checked against its origin.
        controller.newIntent(Intent().putExtra("qr_token", "not-a-token"))
        controller.newIntent(Intent().putExtra("scan_path", "https://app-portal.example/app/scan?token=$token"))
        idleUntil { true }
        // One entry remains: neither of these intents leaves an extra page on the stack.
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        controller.newIntent(Intent().putExtra("scan_path", "https://portal.example/app/scan?token=$token").putExtra("open_web_path", "/help"))
        idleUntil { true }
        // Two more pages are now on the stack. The top one loads /help under the default open_web
        // title, since no open_web_title extra was given.
        assertEquals(3, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(activity.getString(R.string.open_web), AppHost.title(activity))
        assertEquals("https://app-portal.example/help?lang=en", AppHost.loadedUrl(activity))
    }

    @Test
    fun navigatorCallsOpenTabsWithTheirChoice() {
        val activity = AppHost.launch().get()
        val nav = activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav)!!
        activity.switchToWorks("novel")
        val root = activity.findViewById<android.view.View>(R.id.fragmentContainer)!!
        assertEquals(R.id.nav_works, nav.selectedItemId)
        // The works tab shows the results heading for novels and a novel from the stub, and no
        // work of another kind.
        assertTrue(idleUntil { AppHost.texts(root).containsAll(listOf(activity.getString(R.string.works_results_novel), "Sky Ferry")) })
        assertFalse("Neon Delta" in AppHost.texts(root))
        activity.switchToCities("reykjavik")
        assertEquals(R.id.nav_map, nav.selectedItemId)
        // The selected city is added to the map URL as its city parameter.
        assertEquals("https://app-portal.example/discover?app=map&mode=flat&city=reykjavik&lang=en", AppHost.loadedUrl(activity))
        // The choice is used once: the next visit starts without it.
        nav.selectedItemId = R.id.nav_home
        nav.selectedItemId = R.id.nav_map
        // The map URL now has no city parameter.
        assertEquals("https://app-portal.example/discover?app=map&mode=flat&lang=en", AppHost.loadedUrl(activity))
    }
}
