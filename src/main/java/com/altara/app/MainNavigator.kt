/*
 * Contract the host activity implements so fragments can switch tabs, open web pages, run the QR
 * flow and handle Google sign-in.
 */
package com.altara.app

interface MainNavigator {
    fun switchToWorks(mode: String? = null)
    fun switchToCities(cityId: String? = null)
    fun openWeb(path: String, title: String)
    fun openQrConfirm(token: String)
    fun signInWithGoogle()
    fun clearGoogleCredentialState()
    fun refreshAccount()
    fun startQrScanner()
}
