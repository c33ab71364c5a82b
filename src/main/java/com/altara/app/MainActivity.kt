/*
 * MainActivity hosts one fragment container under a toolbar and a bottom navigation bar. Each tab
 * is a root fragment, and web and QR-confirm pages are stacked above it on the fragment back
 * stack. Tab selection goes through showTopLevel, which clears the stack. openWeb and
 * openQrConfirm push entries, and updateChrome redraws the toolbar after each change and whenever
 * the back stack changes. Launch and new intents pass through handleIntent. Google sign-in fetches
 * a nonce from the server, gets an ID token credential, and posts both back.
 */
package com.altara.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.altara.app.databinding.ActivityMainBinding
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Implements MainNavigator, so fragments drive tab switches, stacked pages, scanning and sign-in
 * through these overrides.
 */
class MainActivity : AppCompatActivity(), MainNavigator {
    private lateinit var binding: ActivityMainBinding
    /**
     * Selected tab id. It is saved under KEY_NAV, restored in onCreate, and picks the toolbar
     * title at a tab root.
     */
    private var currentNavId = R.id.nav_home
    /**
     * Set around programmatic selectedItemId writes so the listener skips showTopLevel and it does
     * not run twice or pop a restored stack.
     */
    private var ignoreNavSelection = false
    /**
     * Fallback toolbar title for stacked pages whose back stack entry has no breadcrumb title.
     */
    private var stackTitle: String? = null
    /**
     * One-shot arguments: showTopLevel hands nextWorksMode and nextCityId to the new fragment,
     * then clears both.
     */
    private var nextWorksMode: String? = null
    private var nextCityId: String? = null
    val credentialManager by lazy { CredentialManager.create(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 同步网站语言。
        FuturApi.syncWebsiteLanguage()

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (savedInstanceState != null) {
            currentNavId = savedInstanceState.getInt(KEY_NAV, R.id.nav_home)
        }

        binding.bottomNav.setOnItemSelectedListener { item ->
            if (ignoreNavSelection) return@setOnItemSelectedListener true
            showTopLevel(item.itemId)
            true
        }
        binding.btnScan.setOnClickListener { startQrScanner() }

        // On recreation the FragmentManager restores the fragments itself, so a new root is added
        // only on a fresh start.
        if (savedInstanceState == null) showTopLevel(currentNavId)
        supportFragmentManager.addOnBackStackChangedListener { updateChrome() }
        // Back goes first through the web page's own history, then pops stacked pages, and
        // finishes the activity only at a tab root.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val current = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                if (current is WebTabFragment && current.canGoBack()) {
                    current.goBack()
                } else if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                } else {
                    finish()
                }
            }
        })

        // Highlights the restored tab without rerunning showTopLevel, which would drop the
        // restored back stack.
        ignoreNavSelection = true
        binding.bottomNav.selectedItemId = currentNavId
        ignoreNavSelection = false
        // After recreation the pages the launch intent opened are restored with the back stack.
        if (savedInstanceState == null) handleIntent(intent)
        updateChrome()
    }

    private fun showTopLevel(itemId: Int) {
        currentNavId = itemId
        stackTitle = null
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. It runs immediately so the
        // replace below lands on the tab root.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val fragment: Fragment = when (itemId) {
            R.id.nav_map -> CitiesFragment().also { fragment -> fragment.setInitialCityId(nextCityId) }
            R.id.nav_works -> WorksFragment().also { fragment -> fragment.setInitialMode(nextWorksMode) }
            R.id.nav_creator -> CreatorFragment()
            R.id.nav_mine -> AccountFragment()
            else -> HomeFragment()
        }
        nextWorksMode = null
        nextCityId = null
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commitNow()
        updateChrome()
    }

    override fun openWeb(path: String, title: String) {
        stackTitle = title
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, WebTabFragment.newInstance(path))
            .setBreadCrumbTitle(title)
            .addToBackStack("web:$path")
            .commit()
        updateChrome()
    }

    override fun openQrConfirm(token: String) {
        stackTitle = getString(R.string.qr_title)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, QrConfirmFragment.newInstance(token))
            .addToBackStack("qr:$token")
            .commit()
        updateChrome()
    }

    override fun startQrScanner() {
        startActivity(Intent(this, ScanActivity::class.java))
    }

    override fun signInWithGoogle() {
        val clientId = "YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com"
        if (clientId.isBlank()) {
            showMessage(R.string.google_sign_in_unavailable)
            return
        }
        // Sign-in goes ahead only when the request succeeded, enabled is true and the nonce is
        // non-blank; otherwise the user sees the unavailable message.
        FuturApi.get("/api/auth/google/config") { config ->
            val nonce = config.json?.optString("nonce").orEmpty()
            if (!config.ok || config.json?.optBoolean("enabled") != true || nonce.isBlank()) {
                showMessage(R.string.google_sign_in_unavailable)
                return@get
            }
            // Runs in lifecycleScope, so the credential request is cancelled if the activity is
            // destroyed.
            lifecycleScope.launch {
                try {
                    val signInOption = GetSignInWithGoogleOption.Builder(clientId)
                        .setNonce(nonce)
                        .build()
                    val request = GetCredentialRequest.Builder()
                        .addCredentialOption(signInOption)
                        .build()
                    val response = credentialManager.getCredential(this@MainActivity, request)
                    // Only a CustomCredential of the Google ID token type is accepted; any other
                    // credential counts as a failure.
                    val credential = response.credential as? CustomCredential
                        ?: run {
                            showMessage(R.string.google_sign_in_failed)
                            return@launch
                        }
                    if (credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                        showMessage(R.string.google_sign_in_failed)
                        return@launch
                    }
                    val google = GoogleIdTokenCredential.createFrom(credential.data)
                    // The nonce goes back with the ID token so the server can match this token to
                    // the config request that issued the nonce.
                    val body = JSONObject().put("credential", google.idToken).put("nonce", nonce)
                    FuturApi.post("/api/auth/google", body) { result ->
                        if (result.ok) refreshAccount() else showMessage(R.string.google_sign_in_failed)
                    }
                } catch (_: GetCredentialCancellationException) {
                    // 用户取消，不提示。
                } catch (_: GoogleIdTokenParsingException) {
                    showMessage(R.string.google_sign_in_failed)
                } catch (_: GetCredentialException) {
                    showMessage(R.string.google_sign_in_failed)
                }
            }
        }
    }

    override fun clearGoogleCredentialState() {
        // Not tied to this activity's lifecycle: a logout that completes after a rotation still
        // clears the state.
        MainScope().launch {
            // runCatching swallows any failure; logout does not report it.
            runCatching { credentialManager.clearCredentialState(ClearCredentialStateRequest()) }
        }
    }

    /**
     * For example, switchToWorks("x") stores "x", showTopLevel passes it to
     * WorksFragment.setInitialMode, and then resets it to null.
     */
    override fun switchToWorks(mode: String?) {
        nextWorksMode = mode
        ignoreNavSelection = true
        binding.bottomNav.selectedItemId = R.id.nav_works
        ignoreNavSelection = false
        showTopLevel(R.id.nav_works)
    }

    override fun switchToCities(cityId: String?) {
        nextCityId = cityId
        ignoreNavSelection = true
        binding.bottomNav.selectedItemId = R.id.nav_map
        ignoreNavSelection = false
        showTopLevel(R.id.nav_map)
    }

    /**
     * A no-op unless the AccountFragment is the fragment currently in the container.
     */
    override fun refreshAccount() {
        (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? AccountFragment)?.refresh()
    }

    fun showMessage(message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_NAV, currentNavId)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // A valid debug city opens the map tab at that city; it goes first, since a tab switch
        // drops the pages stacked below.
        intent?.getStringExtra(EXTRA_DEBUG_CITY_ID)?.takeIf(DEBUG_CITY_ID::matches)?.let { switchToCities(it) }
        // A direct qr_token is used only if QrTokenParser.isToken accepts it; otherwise a
        // scan_path is handed to extractTrusted, and a null or blank result opens nothing.
        val qrToken = intent?.getStringExtra("qr_token")?.takeIf(QrTokenParser::isToken)
            ?: intent?.getStringExtra("scan_path")?.let { QrTokenParser.extractTrusted(it, "https://portal.example") }
        if (!qrToken.isNullOrBlank()) openQrConfirm(qrToken)
        // The web page is opened last, so when an intent carries all three extras the map tab
        // shows the city, the QR page sits on it, and the web page is on top. Back then returns
        // web, QR, map in turn.
        intent?.getStringExtra("open_web_path")
            ?.takeIf { it.isNotBlank() }
            ?.let { openWeb(it, intent.getStringExtra("open_web_title") ?: getString(R.string.open_web)) }
    }

    private fun updateChrome() {
        val hasBack = supportFragmentManager.backStackEntryCount > 0
        val current = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        // A stacked page gets a back arrow. A QR page always shows its own title, and a web page
        // the title kept with its back stack entry, so it returns when a page above is popped.
        // An entry without a title falls back to stackTitle, then to the current title.
        if (hasBack) {
            binding.toolbar.setNavigationIcon(android.R.drawable.ic_media_previous)
            binding.toolbar.setNavigationOnClickListener { supportFragmentManager.popBackStack() }
            binding.toolbar.title = when (current) {
                is QrConfirmFragment -> getString(R.string.qr_title)
                else -> supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1).breadCrumbTitle ?: stackTitle ?: binding.toolbar.title
            }
        } else {
            // At a tab root the title follows the selected tab. stackTitle is kept: this also runs
            // right after openWeb, before its asynchronous commit lands and needs the title.
            binding.toolbar.navigationIcon = null
            // Clearing the listener stops a stale tap from popping when no entries remain.
            binding.toolbar.setNavigationOnClickListener(null)
            binding.toolbar.title = when (currentNavId) {
                R.id.nav_map -> getString(R.string.city_discover)
                R.id.nav_works -> getString(R.string.works_library)
                R.id.nav_creator -> getString(R.string.creator_center)
                R.id.nav_mine -> getString(R.string.account)
                else -> getString(R.string.app_name)
            }
        }
    }

    companion object {
        private const val KEY_NAV = "current_nav"
        private const val EXTRA_DEBUG_CITY_ID = "debug_city_id"
        /**
         * Regex.matches needs the whole string to match, so an id must be 1 to 64 letters, digits,
         * underscores or hyphens; for example "city_7" passes and "a b" does not.
         */
        private val DEBUG_CITY_ID = Regex("[A-Za-z0-9_-]{1,64}")
    }
}
