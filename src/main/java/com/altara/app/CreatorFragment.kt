/*
 * Builds the creator screen in code. MobileUi.screen returns a root view and a content container.
 * An intro body text goes first with 12dp bottom padding, followed by five action cards. Each
 * card's click passes a site path and its title string to openWeb on the host activity, reached
 * through navigator().
 */
package com.altara.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class CreatorFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        val (root, content) = MobileUi.screen(context)
        content.addView(MobileUi.body(context, getString(R.string.creator_desc)).apply {
            setPadding(0, 0, 0, dp(context, 12))
        })
        content.addView(
            MobileUi.actionCard(context, getString(R.string.upload_work), getString(R.string.creator_desc), getString(R.string.upload_work)) {
                // navigator() runs only when the card is clicked, so the host activity is looked
                // up then, not while the view is created.
                navigator().openWeb("/creator/upload", getString(R.string.upload_work))
            }
        )
        content.addView(
            MobileUi.actionCard(context, getString(R.string.add_city), getString(R.string.add_city_desc), getString(R.string.add_city)) {
                navigator().openWeb("/city/add", getString(R.string.add_city))
            }
        )
        content.addView(
            MobileUi.actionCard(context, getString(R.string.manage_works), getString(R.string.works_desc), getString(R.string.manage_works)) {
                navigator().openWeb("/creator/works", getString(R.string.manage_works))
            }
        )
        // This card reuses creator_desc as its description, the same text as the intro and the
        // upload card.
        content.addView(
            MobileUi.actionCard(context, getString(R.string.factory_flow), getString(R.string.creator_desc), getString(R.string.factory_flow)) {
                navigator().openWeb("/factory", getString(R.string.factory_flow))
            }
        )
        content.addView(
            MobileUi.actionCard(context, getString(R.string.membership), getString(R.string.membership_desc), getString(R.string.membership)) {
                navigator().openWeb("/membership", getString(R.string.membership))
            }
        )
        return root
    }

    /**
     * Throws IllegalStateException from requireActivity if the fragment is detached, and
     * ClassCastException if the host activity does not implement MainNavigator.
     */
    private fun navigator(): MainNavigator = requireActivity() as MainNavigator
}
