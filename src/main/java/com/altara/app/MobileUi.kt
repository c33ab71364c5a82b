/*
 * Builds the app's Android views in code through factory functions on a singleton object, with
 * colors taken from the app's color resources and sizes passed through dp. A screen starts from
 * screen(), whose vertical root the caller fills with titles, cards and chip rows made here;
 * addRows appends a batch in order. The content cards read a work or city JSONObject with opt*
 * getters, so a missing key falls back to a default instead of throwing, and then pass cover
 * colors, texts and a badge to CoverImageView.bind. Click handling comes in as lambdas, and the
 * object keeps no state between calls.
 */
package com.altara.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import kotlin.math.roundToInt
import org.json.JSONObject

object MobileUi {
    /**
     * Returns the scroll container and its vertical root as a pair. The caller adds content to the
     * root and shows the scroll view. isFillViewport stretches the root to the full height when
     * the content is shorter, so the background color still covers the whole screen.
     */
    fun screen(context: Context): Pair<ScrollView, LinearLayout> {
        val scroll = ScrollView(context).apply {
            setBackgroundColor(color(context, R.color.fc_background))
            isFillViewport = true
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The bottom padding is larger than the other three sides, which leaves extra space
            // under the last item when the list is scrolled to its end.
            setPadding(dp(context, 18), dp(context, 18), dp(context, 18), dp(context, 28))
        }
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return scroll to root
    }

    fun title(context: Context, text: String): TextView = TextView(context).apply {
        this.text = text
        setTextColor(color(context, R.color.fc_on_primary))
        textSize = 26f
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
    }

    fun sectionTitle(context: Context, text: String): TextView = TextView(context).apply {
        this.text = text
        setTextColor(color(context, R.color.fc_on_primary))
        textSize = 18f
        typeface = Typeface.DEFAULT_BOLD
        setPadding(0, dp(context, 18), 0, dp(context, 8))
    }

    fun body(context: Context, text: String): TextView = TextView(context).apply {
        this.text = text
        setTextColor(color(context, R.color.fc_muted))
        textSize = 14f
        setLineSpacing(dp(context, 2).toFloat(), 1f)
    }

    /**
     * Every card in this object starts here. The margins are set as LinearLayout params, so they
     * only apply when the card's parent is a LinearLayout; fixedListBox and the other builders
     * reuse these defaults.
     */
    fun card(context: Context): MaterialCardView = MaterialCardView(context).apply {
        radius = dp(context, 16).toFloat()
        setCardBackgroundColor(color(context, R.color.fc_surface))
        strokeColor = color(context, R.color.fc_border)
        strokeWidth = dp(context, 1)
        useCompatPadding = false
        clipToOutline = true
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, dp(context, 8), 0, dp(context, 8))
        }
    }

    /**
     * A primary button takes the brand fill. A secondary button takes the second surface color and
     * adds a 1-unit border, and both use the same text color. chipRow and chipGrid pass the
     * selection state as primary, so the selected chip is the filled one.
     */
    fun button(context: Context, text: String, primary: Boolean = true): MaterialButton = MaterialButton(context).apply {
        this.text = text
        isAllCaps = false
        cornerRadius = dp(context, 12)
        minHeight = dp(context, 44)
        if (primary) {
            setBackgroundColor(color(context, R.color.fc_brand))
            setTextColor(color(context, R.color.fc_on_primary))
        } else {
            setBackgroundColor(color(context, R.color.fc_surface2))
            setTextColor(color(context, R.color.fc_on_primary))
            strokeWidth = dp(context, 1)
            strokeColor = ColorStateList.valueOf(color(context, R.color.fc_border))
        }
    }

    /**
     * Uses fixed colors instead of resource colors, so it looks the same in every theme. Setting
     * iconTint to null keeps the logo drawable in its own colors rather than tinting it to the
     * text color.
     */
    private fun googleButton(context: Context, text: String): MaterialButton = MaterialButton(context).apply {
        this.text = text
        isAllCaps = false
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textSize = 14f
        cornerRadius = dp(context, 4)
        minHeight = dp(context, 44)
        setBackgroundColor(Color.WHITE)
        setTextColor(Color.rgb(0x1F, 0x1F, 0x1F))
        strokeWidth = dp(context, 1)
        strokeColor = ColorStateList.valueOf(Color.rgb(0x74, 0x77, 0x75))
        icon = ContextCompat.getDrawable(context, R.drawable.google_g_logo)
        iconTint = null
        iconSize = dp(context, 20)
        iconPadding = dp(context, 10)
        iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
    }

    /**
     * Single-line field with no vertical padding. Its height comes from the 46-unit minimum, and
     * the hint uses the muted color.
     */
    fun input(context: Context, hint: String): EditText = EditText(context).apply {
        this.hint = hint
        isSingleLine = true
        setTextColor(color(context, R.color.fc_on_primary))
        setHintTextColor(color(context, R.color.fc_muted))
        setBackgroundColor(color(context, R.color.fc_surface2))
        setPadding(dp(context, 12), 0, dp(context, 12), 0)
        minHeight = dp(context, 46)
    }

    fun loading(context: Context): ProgressBar = ProgressBar(context).apply {
        isIndeterminate = true
        layoutParams = LinearLayout.LayoutParams(dp(context, 42), dp(context, 42)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setMargins(0, dp(context, 24), 0, dp(context, 24))
        }
    }

    /**
     * Reuses the body text style, then centers the message and adds vertical padding so an empty
     * list still takes up visible space.
     */
    fun empty(context: Context, text: String): TextView = body(context, text).apply {
        gravity = Gravity.CENTER
        setPadding(0, dp(context, 28), 0, dp(context, 28))
    }

    /**
     * The description is limited to two lines with an ellipsis. With googleStyle set, the action
     * is drawn by googleButton instead of a secondary button.
     */
    fun actionCard(context: Context, title: String, desc: String, action: String, googleStyle: Boolean = false, onClick: () -> Unit): MaterialCardView {
        val card = card(context)
        val col = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16))
        }
        col.addView(label(context, title, 17f, true))
        col.addView(body(context, desc).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(context, 6), 0, dp(context, 12)) })
        // The apply block belongs only to the else branch, so only the secondary button gets its
        // click listener here.
        col.addView(if (googleStyle) googleButton(context, action) else button(context, action, primary = false).apply { setOnClickListener { onClick() } })
        // Gives the Google-style button its listener. This must run after addView, because the
        // button is then the last child of col.
        if (googleStyle) col.getChildAt(col.childCount - 1).setOnClickListener { onClick() }
        card.addView(col)
        return card
    }

    /**
     * The whole card is clickable. The cover is 260 units tall, and the app name and home title
     * are passed as fallbacks for the work's title and tagline.
     */
    fun heroWorkCard(context: Context, work: JSONObject, onClick: () -> Unit): MaterialCardView {
        val card = card(context).apply { setOnClickListener { onClick() } }
        val (from, to) = coverPair(work)
        val art = CoverImageView(context).apply {
            bind(
                work.optString("coverImage"),
                work.optString("coverFallback"),
                from,
                to,
                LocaleHelper.workTitle(work, context.getString(R.string.app_name)),
                LocaleHelper.workTagline(work, context.getString(R.string.home_title)),
                storyBadge(context, work),
                featured = true,
            )
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 260))
        }
        card.addView(art)
        return card
    }

    /**
     * Same cover as heroWorkCard, but the size is fixed at 230 by 170 units instead of matching
     * the parent's width, and the fallbacks are "-" and an empty string.
     */
    fun workTile(context: Context, work: JSONObject, onClick: () -> Unit): MaterialCardView {
        val card = card(context).apply { setOnClickListener { onClick() } }
        val (from, to) = coverPair(work)
        val art = CoverImageView(context).apply {
            bind(
                work.optString("coverImage"),
                work.optString("coverFallback"),
                from,
                to,
                LocaleHelper.workTitle(work, "-"),
                LocaleHelper.workTagline(work, ""),
                storyBadge(context, work),
                featured = true,
            )
            layoutParams = ViewGroup.LayoutParams(dp(context, 230), dp(context, 170))
        }
        card.addView(art)
        return card
    }

    /**
     * Stacks a 138-unit cover above a meta block holding an optional one-line tagline and a
     * caption of stats joined by " · ".
     */
    fun workCard(context: Context, work: JSONObject, onClick: () -> Unit): MaterialCardView {
        val card = card(context).apply { setOnClickListener { onClick() } }
        val col = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val (from, to) = coverPair(work)
        col.addView(CoverImageView(context).apply {
            bind(
                work.optString("coverImage"),
                work.optString("coverFallback"),
                from,
                to,
                LocaleHelper.workTitle(work, "-"),
                LocaleHelper.workTagline(work, ""),
                storyBadge(context, work),
                featured = true,
            )
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 138))
        })
        val meta = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 12))
        }
        // For Chinese it uses description. Otherwise it uses descriptionEn, falling back to
        // description when descriptionEn is absent. The result is passed to workTagline as its
        // second argument, where the other cards pass a fixed default.
        val desc = if (LocaleHelper.isChinese()) work.optString("description", "") else work.optString("descriptionEn", work.optString("description", ""))
        val tagline = LocaleHelper.workTagline(work, desc)
        // A blank tagline adds no row, so the caption then sits directly under the top padding.
        if (tagline.isNotBlank()) meta.addView(body(context, tagline).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(0, 0, 0, dp(context, 8)) })
        // Parts are added in a fixed order and each is skipped when zero or blank. Example:
        // cityRank 3, type "drama", episodeCount 12, viewCount 0, likeCount 5 gives the rank, the
        // anime label, the episode count and the likes count, with no views part.
        val caps = buildList {
            work.optInt("cityRank", 0).takeIf { it > 0 }?.let { add(context.getString(R.string.city_rank, it)) }
            workTypeLabel(context, work.optString("type", "")).takeIf { it.isNotBlank() }?.let { add(it) }
            work.optInt("episodeCount", 0).takeIf { it > 0 }?.let { add(context.getString(R.string.episodes_count, it)) }
            // In concept mode the computed heat replaces the view and like counts, so those two
            // raw numbers are never shown for that mode.
            if (work.optString("metricMode") == "concept") {
                add(context.getString(R.string.concept_heat, conceptHeat(work)))
            } else {
                work.optInt("viewCount", 0).takeIf { it > 0 }?.let { add(context.getString(R.string.views_count, it)) }
                work.optInt("likeCount", 0).takeIf { it > 0 }?.let { add(context.getString(R.string.likes_count, it)) }
            }
            if (work.optBoolean("isDemo", false)) add(context.getString(R.string.demo_work))
            if (work.optBoolean("memberOnly", false)) add(context.getString(R.string.member))
        }.joinToString(" · ").ifBlank { work.optString("type", "") }
        meta.addView(caption(context, caps))
        col.addView(meta)
        card.addView(col)
        return card
    }

    /**
     * The landmark falls back to the region when absent. The text row joins country, region and
     * source, and is cut to one line.
     */
    fun cityCard(context: Context, city: JSONObject, onClick: () -> Unit): MaterialCardView {
        val card = card(context).apply { setOnClickListener { onClick() } }
        val col = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val name = LocaleHelper.cityName(city)
        val country = LocaleHelper.countryName(city)
        val concept = city.optString("conceptLocalized", city.optString("concept"))
        val region = city.optString("regionLocalized", city.optString("region"))
        val landmark = city.optString("landmarkLocalized", city.optString("landmark", region))
        val (coverStart, coverEnd) = coverPair(city)
        val cover = CoverImageView(context).apply {
            bind(
                city.optString("coverImage"),
                city.optString("coverFallback"),
                coverStart,
                coverEnd,
                name,
                concept,
                landmark,
                featured = true,
            )
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 120))
        }
        col.addView(cover)
        // Only the source value "user" credits a submitter. It uses submittedByName, or the
        // community-member text when that key is absent; any other source value shows the system
        // label.
        val source = if (city.optString("source") == "user") {
            context.getString(R.string.city_added_by, city.optString("submittedByName", context.getString(R.string.community_member)))
        } else context.getString(R.string.city_system)
        col.addView(body(context, "$country · $region · $source").apply {
            setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 12))
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        })
        card.addView(col)
        return card
    }

    /** City hub card: cover, city info with work count, map preview and an open-map button. */
    fun cityWorkHub(
        context: Context,
        city: JSONObject,
        workCount: Int,
        onOpenMap: () -> Unit,
    ): MaterialCardView {
        val card = card(context)
        val col = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        val name = LocaleHelper.cityName(city)
        val country = LocaleHelper.countryName(city)
        val region = city.optString("regionLocalized", city.optString("region"))
        val concept = city.optString("conceptLocalized", city.optString("concept"))
        val landmark = city.optString("landmarkLocalized", city.optString("landmark", region))
        val (coverStart, coverEnd) = coverPair(city)

        col.addView(CoverImageView(context).apply {
            bind(
                city.optString("coverImage"),
                city.optString("coverFallback"),
                coverStart,
                coverEnd,
                name,
                concept,
                landmark,
                featured = true,
            )
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 150))
        })

        val meta = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 14))
        }
        meta.addView(body(context, "$country · $region · ${context.getString(R.string.works_count, workCount)}").apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        })

        // optDouble returns NaN for a missing lat or lng key, and that NaN is passed to the
        // thumbnail as is.
        val map = CityMapThumbnailView(context).apply {
            bind(name, city.optDouble("lat"), city.optDouble("lng"))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 168)).apply {
                setMargins(0, dp(context, 12), 0, dp(context, 12))
            }
        }
        meta.addView(map)
        // The map opens only from this button; the card itself has no click listener, unlike the
        // other content cards.
        meta.addView(button(context, context.getString(R.string.open_map), primary = false).apply {
            setOnClickListener { onOpenMap() }
        })
        col.addView(meta)
        card.addView(col)
        return card
    }

    /** Wraps the child in a card of fixed height that scrolls vertically. */
    fun fixedListBox(context: Context, heightDp: Int, child: View): MaterialCardView {
        val card = card(context)
        // isFillViewport is false, so a short child keeps its own height instead of stretching to
        // fill the fixed box.
        val scroll = ScrollView(context).apply {
            isFillViewport = false
            addView(child, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // The card's height is fixed at heightDp, and the inner ScrollView scrolls any content
        // taller than that.
        card.addView(scroll, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, heightDp)))
        return card
    }

    /**
     * A key equal to selected is drawn as a primary button, so a null selected highlights nothing.
     * Each chip reports its key, not its label, to onSelect, and every chip, including the last,
     * has a right margin.
     */
    fun chipRow(context: Context, items: List<Pair<String, String>>, selected: String?, onSelect: (String) -> Unit): HorizontalScrollView {
        val scroll = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false }
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(context, 4), 0, dp(context, 8))
        }
        items.forEach { (key, label) ->
            val selectedChip = key == selected
            row.addView(button(context, label, selectedChip).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 42)).apply {
                    setMargins(0, 0, dp(context, 8), 0)
                }
                setOnClickListener { onSelect(key) }
            })
        }
        scroll.addView(row)
        return scroll
    }

    /**
     * Keys may be null, and a null-keyed item counts as selected when selected is null, so it can
     * stand for an "all" choice.
     */
    fun chipGrid(context: Context, items: List<Pair<String?, String>>, selected: String?, columns: Int, onSelect: (String?) -> Unit): GridLayout {
        // Clamping to at least 1 keeps the index division and modulo below from dividing by zero
        // when columns is 0 or negative.
        val colCount = columns.coerceAtLeast(1)
        val grid = GridLayout(context).apply {
            columnCount = colCount
            alignmentMode = GridLayout.ALIGN_MARGINS
            setPadding(0, dp(context, 4), 0, 0)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Items fill the grid row by row. With 5 items and 2 columns, index 4 gives row 2, column
        // 0.
        items.forEachIndexed { index, (key, label) ->
            val row = index / colCount
            val col = index % colCount
            grid.addView(button(context, label, key == selected).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                textSize = 13f
                layoutParams = GridLayout.LayoutParams(
                    GridLayout.spec(row),
                    GridLayout.spec(col, 1f),
                ).apply {
                    width = 0
                    height = dp(context, 44)
                    // Only columns before the last get a right gap, so the grid lines up with the
                    // parent's right edge.
                    setMargins(0, 0, if (col < colCount - 1) dp(context, 8) else 0, dp(context, 8))
                }
                setOnClickListener { onSelect(key) }
            })
        }
        return grid
    }

    fun addRows(parent: LinearLayout, views: List<View>) {
        views.forEach { parent.addView(it) }
    }

    /**
     * The bold flag can only turn bold on; false leaves the default typeface.
     */
    private fun label(context: Context, text: String, size: Float, bold: Boolean): TextView = TextView(context).apply {
        this.text = text
        setTextColor(color(context, R.color.fc_on_primary))
        textSize = size
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun caption(context: Context, text: String): TextView = TextView(context).apply {
        this.text = text
        setTextColor(color(context, R.color.fc_brand2))
        textSize = 12f
    }

    /**
     * Reads the first two entries of the "cover" array as color strings. optString returns an
     * empty string for a missing index, so a missing array, a short array and blank entries all
     * fall back to the built-in hex defaults.
     */
    private fun coverPair(obj: JSONObject): Pair<String, String> {
        val cover = obj.optJSONArray("cover")
        return (cover?.optString(0)?.takeIf { it.isNotBlank() } ?: "#7c5cff") to
            (cover?.optString(1)?.takeIf { it.isNotBlank() } ?: "#18d3e0")
    }

    /**
     * A positive experience.horizon gives the horizon text. Otherwise it uses the work's landmark,
     * or the default badge text when landmark is absent.
     */
    private fun storyBadge(context: Context, work: JSONObject): String {
        val horizon = work.optJSONObject("experience")?.optInt("horizon", 0) ?: 0
        return if (horizon > 0) {
            context.getString(R.string.story_horizon, horizon)
        } else {
            work.optString("landmark", context.getString(R.string.story_badge))
        }
    }

    /** Log-scaled heat score from views plus likes weighted by 20. */
    private fun conceptHeat(work: JSONObject): Int {
        // Negative counts are clamped to zero before weighting.
        val views = work.optLong("viewCount", 0L).coerceAtLeast(0L)
        val likes = work.optLong("likeCount", 0L).coerceAtLeast(0L)
        // The raw value is raised to at least 10, so the result is never below 20. Examples: no
        // views or likes gives log10(10)·20 = 20; 500 views and 25 likes gives 500 + 500 = 1000,
        // and log10(1000)·20 = 60.
        val raw = (views + likes * 20).coerceAtLeast(10)
        return (kotlin.math.log10(raw.toDouble()) * 20).roundToInt().coerceAtLeast(0)
    }

    /**
     * "anime" and "drama" share one label. Any other type is shown as is, and an empty type stays
     * empty, so workCard leaves it out.
     */
    private fun workTypeLabel(context: Context, type: String): String = when (type) {
        "anime", "drama" -> context.getString(R.string.work_type_anime)
        "novel" -> context.getString(R.string.work_type_novel)
        else -> type
    }

    /**
     * ContextCompat resolves the color through the given context, so its theme and configuration
     * choose the value.
     */
    private fun color(context: Context, resId: Int): Int = ContextCompat.getColor(context, resId)
}
