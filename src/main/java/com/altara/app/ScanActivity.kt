/*
 * Opens a QR scanner when the screen is first created and checks the result with QrTokenParser
 * against the portal base URL. A valid token goes to MainActivity as the qr_token extra. Every
 * outcome, including a cancelled scan, an invalid code and a launch failure, finishes this screen.
 */
package com.altara.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

class ScanActivity : AppCompatActivity() {

    /**
     * Registered during construction, before the activity starts, as the activity result API
     * requires.
     */
    private val scanner: ActivityResultLauncher<ScanOptions> = registerForActivityResult(ScanContract()) { result ->
        val raw = result.contents?.trim()
        if (raw == null) {
            finish()
            return@registerForActivityResult
        }

        val token = QrTokenParser.extractTrusted(raw, "https://app-portal.example")
        if (token == null) {
            Toast.makeText(this, getString(R.string.qr_invalid), Toast.LENGTH_LONG).show()
            finish()
            return@registerForActivityResult
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            // With both flags, a MainActivity already in the task is brought forward and gets the
            // token in onNewIntent instead of a second copy being stacked.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("qr_token", token)
        }
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the scanner launched before is still open and its result comes here.
        if (savedInstanceState != null) return

        val options = ScanOptions().apply {
            setDesiredBarcodeFormats("QR_CODE")
            setPrompt(getString(R.string.scan_prompt))
            setBeepEnabled(true)
            setBarcodeImageEnabled(false)
            setOrientationLocked(false)
        }

        try {
            scanner.launch(options)
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.scan_camera_error), Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
