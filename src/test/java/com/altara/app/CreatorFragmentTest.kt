/*
 * Opens each creator-center entry in turn and checks two things: that it loads its path in a web
 * page, and that the page takes the entry's label as its title. Back must then return to the
 * creator fragment and its title, so each round starts from the same screen.
 */
package com.altara.app

import android.view.View
import com.altara.app.AppHost.clickText
import com.altara.app.AppHost.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CreatorFragmentTest {
    @Test
    fun eachCardOpensItsPageWithItsTitle() {
        val activity = AppHost.launch().get()
        AppHost.selectTab(activity, R.id.nav_creator)
        val root = activity.findViewById<View>(R.id.fragmentContainer)!!
        for ((label, path) in listOf(
            R.string.upload_work to "/creator/upload",
            R.string.add_city to "/city/add",
            R.string.manage_works to "/creator/works",
            R.string.factory_flow to "/factory",
            R.string.membership to "/membership",
        )) {
            clickText(root, activity.getString(label))
            // The query is only lang=en because the test runs in an English default locale.
            assertTrue(idleUntil { AppHost.loadedUrl(activity) == "https://app-portal.example$path?lang=en" })
            assertEquals(activity.getString(label), AppHost.title(activity))
            activity.onBackPressedDispatcher.onBackPressed()
            // Back pops the web page, and the creator fragment must come back in the container.
            assertTrue(idleUntil { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is CreatorFragment })
            assertEquals(activity.getString(R.string.creator_center), AppHost.title(activity))
        }
    }
}
