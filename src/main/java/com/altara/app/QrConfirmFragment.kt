/*
 * Checks a scanned QR login token with the server and lets the user confirm or cancel it. Creating
 * the view posts the token to the scan endpoint, and each reply clears and redraws the single
 * content layout as a progress, login, ready, done or error state. Confirm and cancel post to the
 * confirm endpoint, and the actionInFlight flag blocks repeat posts. The terminal and firstResume
 * flags decide whether coming back to the screen checks the token again. Every render call needs
 * content, which is set in onCreateView before the first check.
 */
package com.altara.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import org.json.JSONObject

class QrConfirmFragment : Fragment() {
    companion object {
        private const val ARG_TOKEN = "token"

        /**
         * The token goes into the arguments Bundle, which the fragment manager keeps when it
         * recreates the fragment, so it is not lost.
         */
        fun newInstance(token: String) = QrConfirmFragment().apply {
            arguments = Bundle().apply { putString(ARG_TOKEN, token) }
        }
    }

    private lateinit var content: LinearLayout
    /**
     * A missing argument becomes an empty string rather than null. It is lazy because
     * requireArguments throws if read before the arguments are attached.
     */
    private val token by lazy { requireArguments().getString(ARG_TOKEN).orEmpty() }
    /**
     * True while a confirm or cancel post is pending. It blocks a second post and stops onResume
     * from starting a scan over it.
     */
    private var actionInFlight = false
    /**
     * Set once a final outcome is shown, so that returning to the screen does not post the token
     * again.
     */
    private var terminal = false
    private var firstResume = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val (root, body) = MobileUi.screen(context)
        content = body
        checkToken()
        return root
    }

    override fun onResume() {
        super.onResume()
        // The first resume follows onCreateView, which already checks the token.
        if (firstResume) {
            firstResume = false
            return
        }
        // Skips the check if the view was never built, if a confirm is pending, or if the result
        // is already final.
        if (!this::content.isInitialized || actionInFlight || terminal) return
        checkToken()
    }

    private fun checkToken() {
        // Cleared first so that only the coming reply decides whether the screen is final.
        terminal = false
        renderProgress()
        val body = JSONObject().put("token", token)
        FuturApi.post("/api/qr/scan", body) { result ->
            if (!isAdded) return@post
            val status = result.json?.optString("status").orEmpty()
            // Order matters. A 401 always asks for login. A successful reply with status confirmed
            // means the token was already used, and any other success shows the ready card. A
            // failed reply whose JSON says cancelled shows the cancelled message. Code 0 is
            // treated as a network failure that can be retried.
            when {
                result.code == 401 -> renderNeedLogin()
                result.ok && status == "confirmed" -> renderDone(getString(R.string.qr_confirmed))
                result.ok -> renderReady(result.json ?: JSONObject())
                status == "cancelled" -> renderDone(getString(R.string.qr_cancelled))
                result.code == 0 -> renderError(getString(R.string.network_error), retryable = true)
                else -> renderError(getString(R.string.qr_invalid), retryable = false)
            }
        }
    }

    private fun renderProgress() {
        val context = requireContext()
        content.removeAllViews()
        content.addView(MobileUi.body(context, getString(R.string.qr_checking)).apply { setPadding(0, 0, 0, dp(context, 12)) })
        content.addView(MobileUi.loading(context))
    }

    private fun renderNeedLogin() {
        val context = requireContext()
        content.removeAllViews()
        content.addView(MobileUi.body(context, getString(R.string.login_hint)).apply { setPadding(0, 0, 0, dp(context, 12)) })
        content.addView(MobileUi.button(context, getString(R.string.login_with_web)).apply {
            setOnClickListener { navigator().openWeb("/app", getString(R.string.login_with_web)) }
        })
        content.addView(MobileUi.button(context, getString(R.string.retry), primary = false).apply {
            setOnClickListener { checkToken() }
        })
    }

    private fun renderReady(json: JSONObject) {
        val context = requireContext()
        val account = json.optJSONObject("account") ?: JSONObject()
        val name = account.optString("name", getString(R.string.account))
        // This line always uses the fixed early-access text; no status is read from the reply.
        val status = getString(R.string.early_access_status)
        // A missing or blank device name falls back to the unknown-device text.
        val device = json.optString("device").ifBlank { getString(R.string.qr_device_unknown) }
        content.removeAllViews()
        content.addView(MobileUi.body(context, getString(R.string.qr_ready)).apply { setPadding(0, 0, 0, dp(context, 12)) })
        content.addView(MobileUi.card(context).apply {
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14))
                addView(MobileUi.body(context, getString(R.string.qr_account_summary, name, status)))
                addView(MobileUi.body(context, getString(R.string.qr_device_summary, device)).apply {
                    setPadding(0, dp(context, 6), 0, 0)
                })
            })
        })
        content.addView(MobileUi.button(context, getString(R.string.qr_confirm)).apply {
            setOnClickListener { confirm("confirm") }
        })
        content.addView(MobileUi.button(context, getString(R.string.qr_cancel), primary = false).apply {
            setOnClickListener { confirm("cancel") }
        })
    }

    private fun confirm(action: String) {
        // Ignores double taps while a post is pending.
        if (actionInFlight) return
        actionInFlight = true
        renderProgress()
        val body = JSONObject().put("token", token).put("action", action)
        FuturApi.post("/api/qr/confirm", body) { result ->
            if (!isAdded) return@post
            // Cleared before rendering so that the retry button and onResume work again.
            actionInFlight = false
            val status = result.json?.optString("status").orEmpty()
            when {
                // The request's own action picks the message. A successful cancel reads cancelled,
                // and any other success reads confirmed.
                result.ok && action == "cancel" -> renderDone(getString(R.string.qr_cancelled))
                result.ok -> renderDone(getString(R.string.qr_confirmed))
                result.code == 401 -> renderNeedLogin()
                status == "cancelled" -> renderDone(getString(R.string.qr_cancelled))
                result.code == 0 -> renderError(getString(R.string.network_error), retryable = true)
                else -> renderError(getString(R.string.qr_invalid), retryable = false)
            }
        }
    }

    private fun renderDone(message: String) {
        terminal = true
        val context = requireContext()
        content.removeAllViews()
        content.addView(MobileUi.body(context, message).apply { setPadding(0, 0, 0, dp(context, 16)) })
        content.addView(MobileUi.button(context, getString(R.string.qr_return_previous), primary = false).apply {
            setOnClickListener { requireActivity().supportFragmentManager.popBackStack() }
        })
    }

    private fun renderError(message: String, retryable: Boolean) {
        // Retryable errors leave terminal false, so the next resume checks the token again on its
        // own.
        terminal = !retryable
        val context = requireContext()
        content.removeAllViews()
        content.addView(MobileUi.body(context, message).apply { setPadding(0, 0, 0, dp(context, 16)) })
        content.addView(MobileUi.button(context, getString(if (retryable) R.string.retry else R.string.qr_return_previous), primary = false).apply {
            setOnClickListener { if (retryable) checkToken() else requireActivity().supportFragmentManager.popBackStack() }
        })
    }

    /**
     * The cast throws ClassCastException if the host activity does not implement MainNavigator.
     */
    private fun navigator(): MainNavigator = requireActivity() as MainNavigator
}
