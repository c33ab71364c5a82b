package com.altara.app

import androidx.fragment.app.Fragment
import com.altara.app.AppHost.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun current(activity: MainActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    @Test
    fun startsWithChromeAndEachTabShowsItsScreenAndTitle() {
        val activity = AppHost.launch().get()
        assertNotNull(activity.findViewById(R.id.toolbar))
        assertNotNull(activity.findViewById(R.id.btnScan))
        val nav = activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav)!!
        assertTrue(current(activity) is HomeFragment)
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
            assertEquals(activity.getString(expected.second), activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)!!.title)
        }
    }
}
