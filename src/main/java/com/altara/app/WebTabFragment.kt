/*
 * Hosts a single WebView that loads a path given through the fragment arguments and shows a
 * progress bar while a page loads. onCreate reads the path, onViewCreated sets up the WebView and
 * either loads the path or restores saved history, and onDestroyView tears the WebView down. The
 * host drives back navigation and reload through the public methods, which do nothing once the
 * view is gone.
 */
package com.altara.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.altara.app.databinding.FragmentWebTabBinding

class WebTabFragment : Fragment() {
    private var _binding: FragmentWebTabBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; code that can run outside that window
     * uses _binding instead, because this getter throws when it is null.
     */
    private val binding: FragmentWebTabBinding get() = _binding!!
    private var path: String = "/app"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to "/app" when the fragment was built without newInstance.
        path = arguments?.getString(ARG_PATH) ?: "/app"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentWebTabBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        WebAuthHelper.configureWebView(binding.webView)
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Progress callbacks can still arrive after the view is destroyed, so the nullable
                // binding is used here.
                _binding?.progress?.run {
                    // The bar is visible only mid-load: 0 and 100 both hide it, so it disappears
                    // when loading completes.
                    visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
                    progress = newProgress
                }
            }
        }

        // A fresh start loads the path; after recreation the history saved in onSaveInstanceState
        // is restored, so the user stays on the page they had reached.
        if (savedInstanceState == null) {
            WebAuthHelper.loadUrl(binding.webView, path)
        } else {
            binding.webView.restoreState(savedInstanceState)
        }
    }

    fun canGoBack(): Boolean = _binding?.webView?.canGoBack() == true

    fun goBack() {
        _binding?.webView?.goBack()
    }

    fun reload() {
        // Loads the start path again rather than refreshing the current page.
        _binding?.webView?.let { WebAuthHelper.loadUrl(it, path) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        _binding?.webView?.saveState(outState)
    }

    override fun onDestroyView() {
        _binding?.webView?.run {
            // Loading is stopped and the chrome client detached before destroy, so the progress
            // callback no longer runs against this fragment.
            stopLoading()
            webChromeClient = null
            destroy()
        }
        _binding = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_PATH = "path"

        /**
         * Keeping the path in the arguments lets it survive fragment recreation, when onCreate
         * reads it back.
         */
        fun newInstance(path: String): WebTabFragment {
            return WebTabFragment().apply {
                arguments = Bundle().apply { putString(ARG_PATH, path) }
            }
        }
    }
}
