/*
 * Shows works grouped by city: a search row, mode and ranking chips, then a city selector, that
 * city's hub card and its works. render rebuilds the whole screen from the fragment's fields.
 * Every filter change writes a field and calls fetchWorks, which marks the screen as loading,
 * builds the API path and replaces cityGroups from the response. A request serial lets only the
 * newest response apply. City chips change only selectedCityId and re-render from the cached
 * groups without a new request.
 */
package com.altara.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import org.json.JSONObject

class WorksFragment : Fragment() {
    /**
     * Set in onCreateView; while it is null, fetchWorks and render do nothing.
     */
    private var content: LinearLayout? = null
    /**
     * Null means all modes.
     */
    private var mode: String? = null
    private var ranking: String = "composite"
    private var query: String = ""
    private var cityGroups: List<CityWorksGroup> = emptyList()
    /**
     * Kept across fetches while the new result still contains that city; otherwise it resets to
     * the first city.
     */
    private var selectedCityId: String? = null
    private var isLoading = false
    private var errorText: String? = null
    /**
     * Incremented by each fetch; the callback compares its captured value with this one to drop
     * stale responses.
     */
    private var requestSerial = 0

    fun setInitialMode(nextMode: String?) {
        // Only stores the mode; it affects the first load only if it is called before onCreateView
        // triggers fetchWorks.
        mode = nextMode
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val (root, body) = MobileUi.screen(context)
        content = body
        // Called after content is set, because fetchWorks returns early while content is null.
        fetchWorks()
        return root
    }

    private fun render() {
        val context = requireContext()
        val content = this.content ?: return
        content.removeAllViews()

        val queryInput = MobileUi.input(context, getString(R.string.search_hint)).apply {
            // Each render recreates the input, so its text is restored from query rather than kept
            // by the view.
            setText(query)
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The trimmed text becomes query; a blank query adds no q parameter to the
                    // request.
                    query = text.toString().trim()
                    fetchWorks()
                    true
                } else {
                    false
                }
            }
        }
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(0, dp(context, 12), 0, 0)
            // Width 0 with weight 1 lets the input take the space left over by the button.
            addView(queryInput, LinearLayout.LayoutParams(0, dp(context, 46), 1f))
            addView(
                MobileUi.button(context, getString(R.string.search), false).apply {
                    setOnClickListener {
                        query = queryInput.text.toString().trim()
                        fetchWorks()
                    }
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(context, 46)).apply {
                    setMargins(dp(context, 8), 0, 0, 0)
                },
            )
        }
        content.addView(row)

        content.addView(
            MobileUi.chipGrid(context, modes(), mode, 3) { nextMode ->
                mode = nextMode
                fetchWorks()
            },
        )
        content.addView(
            MobileUi.chipGrid(context, rankings(), ranking, 2) { nextRanking ->
                ranking = nextRanking ?: "composite"
                fetchWorks()
            },
        )

        // Loading takes precedence over an error, and an error over data.
        when {
            isLoading -> content.addView(
                MobileUi.fixedListBox(
                    context,
                    260,
                    LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; addView(MobileUi.loading(context)) },
                ),
            )
            errorText != null -> content.addView(
                MobileUi.fixedListBox(
                    context,
                    260,
                    LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; addView(MobileUi.empty(context, errorText!!)) },
                ),
            )
            else -> {
                val activeGroup = activeGroup()
                // An empty or missing cityGroups array ends up here, and the city controls are
                // skipped.
                if (activeGroup == null) {
                    content.addView(MobileUi.empty(context, getString(R.string.no_data)))
                    return
                }

                content.addView(MobileUi.sectionTitle(context, getString(R.string.city_discover)))
                val cityOptions = cityGroups.map { group ->
                    group.city.optString("id") to LocaleHelper.cityName(group.city)
                }
                content.addView(
                    MobileUi.chipRow(context, cityOptions, activeGroup.city.optString("id")) { cityId ->
                        selectedCityId = cityId
                        // Switching city re-renders only; no request is sent.
                        render()
                    },
                )
                content.addView(
                    MobileUi.cityWorkHub(context, activeGroup.city, activeGroup.workCount) {
                        navigator().switchToCities(activeGroup.city.optString("id"))
                    },
                )

                val worksBox = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(context, 10), 0, dp(context, 10), dp(context, 10))
                    addView(
                        MobileUi.sectionTitle(context, resultTitle()).apply {
                            setPadding(0, dp(context, 12), 0, dp(context, 6))
                        },
                    )
                    addView(
                        MobileUi.body(context, getString(R.string.works_count, activeGroup.workCount)).apply {
                            setPadding(0, 0, 0, dp(context, 4))
                        },
                    )
                    // The list can be empty while the count is positive, because workCount comes
                    // from the response field.
                    if (activeGroup.works.isEmpty()) {
                        addView(MobileUi.empty(context, getString(R.string.no_data)))
                    } else {
                        activeGroup.works.forEach { work ->
                            addView(
                                MobileUi.workCard(context, work) {
                                    // Opens the work page at /work/ followed by the work's
                                    // workKey, with a title from LocaleHelper.workTitle.
                                    navigator().openWeb(
                                        "/work/${work.optString("workKey")}",
                                        LocaleHelper.workTitle(work, getString(R.string.works_library)),
                                    )
                                },
                            )
                        }
                    }
                }
                content.addView(MobileUi.fixedListBox(context, 520, worksBox))
            }
        }
    }

    private fun activeGroup(): CityWorksGroup? {
        // Falls back to the first group when selectedCityId is null or no longer present.
        return cityGroups.firstOrNull { it.city.optString("id") == selectedCityId } ?: cityGroups.firstOrNull()
    }

    private fun fetchWorks() {
        if (content == null) return
        val serial = ++requestSerial
        isLoading = true
        errorText = null
        // Rendering right away replaces the previous results with the loading box while the
        // request runs.
        render()
        // Work-type modes are sent as a type filter with mode=all
        val safeMode = if (mode == "anime" || mode == "novel") "all" else mode ?: "all"
        val type = mode.takeIf { it == "anime" || it == "novel" }
        val path = buildString {
            append("/api/works?group=city&cityLimit=60&worksPerCity=40&mode=")
            append(safeMode)
            append("&ranking=")
            append(ranking)
            if (type != null) append("&type=").append(type)
            // The query is passed through FuturApi.encode before it goes into the URL.
            if (query.isNotBlank()) append("&q=").append(FuturApi.encode(query))
        }

        FuturApi.get(path) { result ->
            // Ignore responses of superseded requests
            if (!isAdded || serial != requestSerial) return@get
            if (!result.ok) {
                isLoading = false
                // Falls back to network_error when the result carries no error text.
                errorText = result.error ?: getString(R.string.network_error)
                cityGroups = emptyList()
                render()
                return@get
            }
            val json = result.json!!
            val groups = json.optJSONArray("cityGroups")
            cityGroups = buildList {
                if (groups != null) {
                    for (index in 0 until groups.length()) {
                        // A non-object entry or a missing city object drops the whole group;
                        // non-object works are dropped one by one.
                        val item = groups.optJSONObject(index) ?: continue
                        val city = item.optJSONObject("city") ?: continue
                        val worksArray = item.optJSONArray("works")
                        val works = buildList<JSONObject> {
                            if (worksArray != null) {
                                for (workIndex in 0 until worksArray.length()) {
                                    worksArray.optJSONObject(workIndex)?.let { add(it) }
                                }
                            }
                        }
                        add(
                            CityWorksGroup(
                                city = city,
                                workCount = item.optInt("workCount", works.size),
                                works = works,
                            ),
                        )
                    }
                }
            }
            if (cityGroups.none { it.city.optString("id") == selectedCityId }) {
                // Becomes null when the result has no groups.
                selectedCityId = cityGroups.firstOrNull()?.city?.optString("id")
            }
            isLoading = false
            errorText = null
            render()
        }
    }

    /**
     * The null key is the "all" chip; its order sets the chip order.
     */
    private fun modes(): List<Pair<String?, String>> = listOf(
        null to getString(R.string.all),
        "featured" to getString(R.string.featured),
        "trending" to getString(R.string.trending),
        "new" to getString(R.string.newest),
        "anime" to getString(R.string.work_type_anime),
        "novel" to getString(R.string.work_type_novel),
    )

    private fun rankings(): List<Pair<String, String>> = listOf(
        "composite" to getString(R.string.ranking_overall),
        "views" to getString(R.string.ranking_views),
        "likes" to getString(R.string.ranking_likes),
        "new" to getString(R.string.ranking_new),
    )

    /**
     * featured, trending, new and null all share the generic title.
     */
    private fun resultTitle(): String = when (mode) {
        "anime" -> getString(R.string.works_results_anime)
        "novel" -> getString(R.string.works_results_novel)
        else -> getString(R.string.works_results_all)
    }

    /**
     * The hosting activity must implement MainNavigator, or this cast throws ClassCastException.
     */
    private fun navigator(): MainNavigator = requireActivity() as MainNavigator
}

/** One city of the /api/works?group=city reply: the city, its total work count and its listed works. */
data class CityWorksGroup(val city: JSONObject, val workCount: Int, val works: List<JSONObject>)
