/*
 * Checks the works tab: city chips and hub lines, the type, ranking and text filters, cover
 * images, the city map thumbnail, and the one-line caption under each work card. Each UI test
 * launches the activity through openWorks, then clicks visible texts. It polls the container's
 * texts until the expected hub line or card appears, because the lists fill in only after idling.
 * The map test draws the thumbnail into its own bitmap and samples pixels. The caption test builds
 * single cards with MobileUi.workCard from hand-written JSON, without the activity.
 */
package com.altara.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.ContextThemeWrapper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.altara.app.AppHost.clickText
import com.altara.app.AppHost.find
import com.altara.app.AppHost.idleUntil
import com.altara.app.AppHost.texts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode gives decoded bitmaps and Canvas drawing real pixels, which the cover and
 * map checks read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WorksFragmentTest {
    private lateinit var activity: MainActivity
    /**
     * Read afresh on each use, so it always reflects whatever fragment is currently in the
     * container.
     */
    private val root get() = activity.findViewById<View>(R.id.fragmentContainer)!!

    private fun openWorks() {
        activity = AppHost.launch().get()
        AppHost.selectTab(activity, R.id.nav_works)
        // The first city's hub line is the sign that the list has loaded.
        assertTrue(idleUntil { "China · East Asia · 3 works" in texts(root) })
    }

    /**
     * The text doubles as the assertion message, so a failure names what never appeared.
     */
    private fun waitFor(text: String) = assertTrue(text, idleUntil { text in texts(root) })

    @Test
    fun worksAreGroupedByCityAndFilteredThroughTheRequest() {
        openWorks()
        // City chips in the order of the cities' best works, then the first city's hub and cards.
        val shown = texts(root)
        val chips = listOf("Shanghai", "Lisbon", "São Paulo", "Nairobi", "Reykjavik", "Tide Haven")
        // Only texts equal to a chip name are kept and the first six compared, so the chips must
        // lead, in this order, before any later view repeats one of these names.
        assertEquals(chips, shown.filter { it in chips }.take(6))
        assertTrue(shown.containsAll(listOf("Neon Delta", "Sky Ferry", "Tower of Tea", "#3 in city · Anime · 8 episodes · 9100 views · 120 likes · Members only")))

        clickText(root, "Lisbon")
        waitFor("Portugal · Southern Europe · 2 works")
        clickText(root, activity.getString(R.string.work_type_anime))
        waitFor(activity.getString(R.string.works_results_anime))
        // The Anime type chip cuts Lisbon from two works to one, and the hub count follows.
        waitFor("Portugal · Southern Europe · 1 works")
        clickText(root, activity.getString(R.string.ranking_new))
        clickText(root, activity.getString(R.string.all))
        // All clears the type filter while the new ranking stays, which restores both works.
        waitFor("Portugal · Southern Europe · 2 works")
        val lisbon = texts(root)
        // Under the new ranking, Salt Archive is listed before Tram of Dawn.
        assertTrue(lisbon.indexOf("Salt Archive") < lisbon.indexOf("Tram of Dawn"))

        find(root, EditText::class.java).single().setText("tram of")
        clickText(root, activity.getString(R.string.search))
        // "tram of" matches "Tram of Dawn" despite case, and the search narrows the whole tab:
        // other Lisbon works and other city chips such as Shanghai go away.
        assertTrue(idleUntil { texts(root).let { "Tram of Dawn" in it && "Salt Archive" !in it && "Shanghai" !in it } })
        // The keyboard's search action runs the same search as the button, and a query that
        // matches nothing shows the no-data text.
        find(root, EditText::class.java).single().apply { setText("zzz"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        waitFor(activity.getString(R.string.no_data))

        // Clearing the query restores every city, and with the new ranking still selected
        // Iceland's city leads.
        find(root, EditText::class.java).single().apply { setText(""); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // Ranked by "new", the city with the newest work leads.
        waitFor("Iceland · Northern Europe · 2 works")
        clickText(root, "Steam Choir")
        // Tapping a card opens its portal page with lang=en, and the toolbar takes the work's
        // title.
        assertTrue(idleUntil { AppHost.loadedUrl(activity) == "https://app-portal.example/work/steam-choir?lang=en" })
        assertEquals("Steam Choir", AppHost.title(activity))
    }

    @Test
    fun cityCardShowsCoversAndMarksTheCityOnItsMap() {
        openWorks()
        // Gives the centre pixel of the first ImageView in the cover showing the title, or null
        // while no such cover or bitmap exists yet, so idleUntil can poll until the image arrives.
        fun pixelOf(title: String): Int? {
            val cover = find(root, CoverImageView::class.java).firstOrNull { title in texts(it) } ?: return null
            val bitmap = (find(cover, ImageView::class.java).first().drawable as? BitmapDrawable)?.bitmap ?: return null
            return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
        }
        assertTrue(idleUntil { pixelOf("Neon Delta") == Color.rgb(0xe0, 0x30, 0x30) })
        clickText(root, "Lisbon")
        waitFor("Salt Archive")
        // Its coverImage is missing on the server, so the coverFallback shows.
        assertTrue(idleUntil { pixelOf("Salt Archive") == Color.rgb(0x20, 0xa0, 0x40) })

        val marker = ContextCompat.getColor(activity, R.color.fc_danger)
        // Draws the laid-out thumbnail into a fresh ARGB_8888 bitmap; createBitmap throws on a
        // zero size, hence the size assertion first.
        fun drawnMap(): Bitmap {
            val map = find(root, CityMapThumbnailView::class.java).single()
            assertTrue(map.width > 0 && map.height > 0)
            return Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888).also { map.draw(Canvas(it)) }
        }
        val lisbonMap = drawnMap()
        // The marker is placed by x = (lon + 180) / 360 · width and y = (90 − lat) / 180 · height.
        // For Lisbon at −9.14, 38.72 on a 200 × 100 thumbnail, truncation gives x = 94, y = 28.
        val x = ((-9.14 + 180) / 360 * lisbonMap.width).toInt()
        val y = ((90 - 38.72) / 180 * lisbonMap.height).toInt()
        assertEquals(marker, lisbonMap.getPixel(x, y))
        // A pixel two in from the top-right corner, far from the marker, is checked against a
        // fixed colour.
        assertEquals(Color.rgb(0x1f, 0x4e, 0x8c), lisbonMap.getPixel(lisbonMap.width - 2, 2))

        clickText(root, "Tide Haven")
        waitFor("Ocean Commons · Open sea · 1 works")
        val noCoordinates = drawnMap()
        val pixels = IntArray(noCoordinates.width * noCoordinates.height)
        noCoordinates.getPixels(pixels, 0, noCoordinates.width, 0, 0, noCoordinates.width, noCoordinates.height)
        // For a city without coordinates, no pixel anywhere on the map may carry the marker
        // colour.
        assertFalse(marker in pixels)

        clickText(root, activity.getString(R.string.open_map))
        // The open-map action loads a portal URL whose query includes the selected city's slug.
        assertTrue(idleUntil { AppHost.loadedUrl(activity)?.contains("&city=tide-haven") == true })
    }

    @Test
    fun captionLineFollowsTheWorkFields() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_FutureCities)
        // The caption is the card's last text; the click handler is empty because no card is
        // tapped here.
        fun caption(json: String) = texts(MobileUi.workCard(context, JSONObject(json)) {}).last()
        // cityRank 2 gives "#2 in city", type drama is labelled Anime, isDemo adds Demo, and the
        // parts join with " · ".
        assertEquals("#2 in city · Anime · 5 episodes · 3300 views · 150 likes · Demo",
            caption("""{"cityRank":2,"type":"drama","episodeCount":5,"viewCount":3300,"likeCount":150,"isDemo":true}"""))
        // Concept works show heat in place of views and likes: 20·log10(900 + 40·20) = 65.
        assertEquals("Novel · Heat 65 · Members only",
            caption("""{"type":"novel","metricMode":"concept","viewCount":900,"likeCount":40,"memberOnly":true}"""))
        // A negative view count with no likes still gives Heat 20 rather than failing.
        assertEquals("Heat 20", caption("""{"metricMode":"concept","viewCount":-5}"""))
        // Rank 0 and episode count −1 are dropped, an unrecognised type prints as given, and with
        // no views only the likes part shows.
        assertEquals("comic · 7 likes", caption("""{"cityRank":0,"type":"comic","episodeCount":-1,"likeCount":7}"""))
    }
}
