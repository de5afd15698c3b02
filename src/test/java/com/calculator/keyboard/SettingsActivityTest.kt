/*
 * Drives SettingsActivity through its lifecycle under Robolectric. While the secure setting does
 * not list the service, the activity shows the disabled status and the enable label, and the
 * show_suggestions switch starts checked. Once the setting lists the service and the activity
 * pauses and resumes, it shows the enabled texts. The button then opens the details page for this
 * component, and it falls back to the general accessibility screen when only that screen resolves.
 */
package com.calculator.keyboard

import android.content.Intent
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun showsStatusAndOpensAccessibilitySettings() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        val button = activity.findViewById<Button>(R.id.enable_service_button)
        fun shown() = listOf(activity.findViewById<TextView>(R.id.service_status).text.toString(), button.text.toString())
        assertEquals(listOf(activity.getString(R.string.service_disabled_status), activity.getString(R.string.enable_service)), shown())
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat
        assertTrue(fragment.findPreference<SwitchPreferenceCompat>("show_suggestions")!!.isChecked)

        // The short "package/.Class" form, which the service's isEnabled parses into the full
        // component name.
        val services = "com.calculator.keyboard/.CalculatorSuggestionService"
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services)
        // The test expects the status to be read again on resume, so the setting change is picked
        // up only after this cycle.
        controller.pause().resume()
        assertEquals(listOf(activity.getString(R.string.service_enabled_status), activity.getString(R.string.open_accessibility_settings)), shown())

        button.performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS, details.action)
        assertEquals("com.calculator.keyboard/com.calculator.keyboard.CalculatorSuggestionService", details.getStringExtra(Intent.EXTRA_COMPONENT_NAME))

        // Only the general screen resolves now, so the details page is not found
        shadowOf(activity.application).checkActivities(true)
        // After checkActivities(true), a started intent that nothing resolves fails, and only the
        // general settings intent is registered here.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), ResolveInfo())
        button.performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
