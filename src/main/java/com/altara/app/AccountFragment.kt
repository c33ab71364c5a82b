/*
 * Shows the account screen: a loading placeholder first, then either sign-in options or the
 * signed-in user's actions, chosen from the reply to /api/auth/me. onCreateView builds the screen
 * and keeps its content column. Every render method clears that column and refills it, so only one
 * state is visible at a time. onResume calls refresh, so the request is sent again each time the
 * fragment comes back to the foreground. All navigation is handed to the hosting activity, which
 * must implement MainNavigator.
 */
package com.altara.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import org.json.JSONObject

class AccountFragment : Fragment() {
    /**
     * Column that the render methods fill; it is set in onCreateView from root.second and stays
     * unset until then.
     */
    private lateinit var content: LinearLayout
    /**
     * Draws the loading state at once so the column has content before refresh gets its reply, and
     * returns root.first as the fragment's view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = MobileUi.screen(requireContext())
        content = root.second
        renderLoading()
        return root.first
    }
    override fun onResume() { super.onResume(); refresh() }
    fun refresh() {
        // Nothing to render into before onCreateView has run.
        if (!::content.isInitialized) return
        renderLoading()
        // The callback may run after the fragment is detached, so isAdded guards the render
        // methods, whose requireContext and getString calls would throw then.
        FuturApi.get("/api/auth/me") { result ->
            if (!isAdded) return@get
            // A non-2xx code or a missing JSON body counts as logged out, and so does a body
            // without a user object.
            if (!result.ok) {
                renderLoggedOut()
                return@get
            }
            // The !! cannot fail here, because ok is only true when json is non-null.
            val user = result.json!!.optJSONObject("user")
            if (user == null) renderLoggedOut() else renderUser(user)
        }
    }
    private fun renderLoading() { val context = requireContext(); content.removeAllViews(); content.addView(MobileUi.loading(context)) }
    private fun renderLoggedOut() {
        val context = requireContext()
        content.removeAllViews()
        content.addView(MobileUi.body(context, getString(R.string.login_hint)).apply { setPadding(0, 0, 0, dp(context, 12)) })
        content.addView(MobileUi.actionCard(context, getString(R.string.google_sign_in), getString(R.string.google_sign_in_desc), getString(R.string.google_sign_in), true) { navigator().signInWithGoogle() })
        content.addView(MobileUi.actionCard(context, getString(R.string.login_required), getString(R.string.login_hint), getString(R.string.login_with_web)) { navigator().openWeb("/app", getString(R.string.login_with_web)) })
        content.addView(MobileUi.actionCard(context, getString(R.string.scan_qr), getString(R.string.home_scan_desc), getString(R.string.scan_qr)) { navigator().startQrScanner() })
    }
    private fun renderUser(user: JSONObject) {
        val context = requireContext()
        content.removeAllViews()
        content.addView(MobileUi.body(context, "${user.optString("email")} · ${getString(R.string.early_access_status)}").apply { setPadding(0, 0, 0, dp(context, 12)) })
        content.addView(MobileUi.actionCard(context, getString(R.string.scan_qr), getString(R.string.home_scan_desc), getString(R.string.scan_qr)) { navigator().startQrScanner() })
        content.addView(MobileUi.actionCard(context, getString(R.string.creator_center), getString(R.string.creator_desc), getString(R.string.upload_work)) { navigator().openWeb("/creator/upload", getString(R.string.creator_center)) })
        content.addView(MobileUi.actionCard(context, getString(R.string.membership), getString(R.string.membership_desc), getString(R.string.membership)) { navigator().openWeb("/membership", getString(R.string.membership)) })
        content.addView(MobileUi.actionCard(context, "PayPal", getString(R.string.paypal_payment_desc), getString(R.string.paypal_payment)) { navigator().openWeb("/membership?channel=paypal#paypal-checkout", "PayPal") })
        content.addView(MobileUi.button(context, getString(R.string.logout), false).apply {
            // Google credential state is cleared whenever logout completes, but the signed-out
            // view is only drawn while the fragment is still attached. The navigator is taken at
            // the tap, since the fragment may be detached by the time the reply arrives.
            setOnClickListener { val navigator = navigator(); FuturApi.logout { navigator.clearGoogleCredentialState(); if (isAdded) renderLoggedOut() } }
        })
    }
    /**
     * Throws if the fragment is detached, and throws ClassCastException if the host activity does
     * not implement MainNavigator.
     */
    private fun navigator(): MainNavigator = requireActivity() as MainNavigator
}
