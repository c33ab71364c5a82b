/*
 * Checks the home feed built from the stub's data: the hero block, the three strips and the number
 * of cover views. It then checks that a tile opens its work page with the work's title, and that
 * the city discover entry opens the map page with its title.
 */
package com.altara.app

import android.view.View
import com.altara.app.AppHost.clickText
import com.altara.app.AppHost.idleUntil
import com.altara.app.AppHost.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    @Test
    fun homeFeedShowsHeroAndStripsAndOpensWorks() {
        val activity = AppHost.launch().get()
        val root = activity.findViewById<View>(R.id.fragmentContainer)!!
        assertTrue(idleUntil { activity.getString(R.string.story_home_intro) in texts(root) })
        val shown = texts(root)
        // The hero is the first featured work; then three strips of at most 8 tiles.
        val hero = shown.indexOf(activity.getString(R.string.brand_meaning)) + 1
        assertEquals(listOf("30 years ahead", "Neon Delta", "A river that remembers every light"), shown.subList(hero, hero + 3))
        assertTrue(shown.containsAll(listOf(activity.getString(R.string.featured), activity.getString(R.string.trending), activity.getString(R.string.newest))))
        // One hero cover plus strips of 3, 8 and 8 tiles makes 20 CoverImageViews in all.
        assertEquals(1 + 3 + 8 + 8, AppHost.find(root, CoverImageView::class.java).size)

        clickText(root, "Steam Choir")
        assertTrue(idleUntil { AppHost.loadedUrl(activity) == "https://app-portal.example/work/steam-choir?lang=en" })
        assertEquals("蒸汽合唱", AppHost.title(activity))

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(idleUntil { activity.getString(R.string.story_home_intro) in texts(root) })
        clickText(root, activity.getString(R.string.city_discover))
        // Only app=map is checked, because the rest of the map URL is covered in
        // CitiesFragmentTest.
        assertTrue(idleUntil { AppHost.loadedUrl(activity)?.contains("app=map") == true })
        assertEquals(activity.getString(R.string.city_discover), AppHost.title(activity))
    }
}
