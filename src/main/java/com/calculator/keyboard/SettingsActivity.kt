/*
 * Shows the settings screen, which has a status line, a button for the accessibility service and a
 * preferences list loaded from XML. onCreate wires the button and adds the preference fragment.
 * onResume rereads whether the service is enabled and relabels both views. The button opens the
 * accessibility page for this service.
 */
package com.calculator.keyboard

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)
        findViewById<Button>(R.id.enable_service_button).setOnClickListener {
            openServiceSettings()
        }

        // After recreation the fragment manager restores the fragment itself, so the fragment is
        // added only on first creation.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_container, SettingsFragment())
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume because the service is switched on in system settings, and the
        // user comes back here from that screen.
        val enabled = CalculatorSuggestionService.isEnabled(this)
        findViewById<TextView>(R.id.service_status).text = getString(
            if (enabled) R.string.service_enabled_status else R.string.service_disabled_status
        )
        findViewById<Button>(R.id.enable_service_button).text = getString(
            if (enabled) R.string.open_accessibility_settings else R.string.enable_service
        )
    }

    private fun openServiceSettings() {
        // The details screen identifies the service by its component name flattened to a
        // "package/class" string.
        val componentName = ComponentName(this, CalculatorSuggestionService::class.java).flattenToString()
        val details = Intent(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS).apply {
            putExtra(Intent.EXTRA_COMPONENT_NAME, componentName)
        }

        // Fall back to the general accessibility screen when the details screen is unavailable
        try {
            startActivity(details)
        } catch (_: ActivityNotFoundException) {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }
    }
}
