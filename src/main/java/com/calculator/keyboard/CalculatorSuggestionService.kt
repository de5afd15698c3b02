/*
 * Watches accessibility events from editable fields and asks MathExpressionEvaluator for a
 * suggestion on the text before the cursor. When there is one and the show_suggestions preference
 * is on, which is its default, it shows an overlay button; a tap sets the field's text with the
 * replacement spliced in at the cursor. suggestionButton holds the one overlay the service tracks,
 * and each event removes it before adding a new one.
 */
package com.calculator.keyboard

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.graphics.PixelFormat
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import androidx.preference.PreferenceManager

/** Offers the result of a calculation typed in an editable field in an overlay button; a tap inserts it. */
class CalculatorSuggestionService : AccessibilityService() {

    private val evaluator = MathExpressionEvaluator()
    private var suggestionButton: Button? = null

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val node = event.source ?: return
        if (!node.isEditable) return
        val text = node.text?.toString().orEmpty()
        // The whole text counts when the field reports no selection
        val cursor = node.textSelectionEnd.takeIf { it in 0..text.length } ?: text.length
        val beforeCursor = text.substring(0, cursor)
        val suggestion = evaluator.suggest(beforeCursor)
        // Hiding comes before both checks, so a stale button goes away even when the new text has
        // no suggestion or the preference is off.
        hideSuggestion()
        val showSuggestions = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_SHOW_SUGGESTIONS, true)
        if (suggestion == null || !showSuggestions) return

        // The new text is built now from this event's snapshot. For example, "total 12+3" with the
        // cursor at the end and the replacement " = 15" becomes "total 12+3 = 15", and any text
        // after the cursor stays after the insertion.
        val arguments = Bundle()
        arguments.putCharSequence(
            AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
            beforeCursor + suggestion.replacementText + text.substring(cursor)
        )
        val button = Button(this)
        button.text = suggestion.previewHistory
        button.setOnClickListener {
            node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)
            hideSuggestion()
        }
        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        windowManager().addView(button, params)
        suggestionButton = button
    }

    override fun onInterrupt() = hideSuggestion()

    private fun hideSuggestion() {
        // Setting the field to null after removal makes a repeated call do nothing, so the same
        // view is not removed twice.
        suggestionButton?.let { windowManager().removeView(it) }
        suggestionButton = null
    }

    private fun windowManager() = getSystemService(WindowManager::class.java)

    companion object {
        const val KEY_SHOW_SUGGESTIONS = "show_suggestions"

        /** True when the system's list of enabled accessibility services holds this service. */
        fun isEnabled(context: Context): Boolean {
            val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                ?: return false
            val self = ComponentName(context, CalculatorSuggestionService::class.java)
            // The setting is a colon-separated list. Entries are compared as parsed component
            // names, so the short "package/.Class" form also matches.
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == self }
        }
    }
}
