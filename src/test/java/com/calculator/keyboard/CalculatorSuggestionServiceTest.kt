/*
 * Drives the service with synthetic text-change events whose source is an editable node, then
 * reads the windows Robolectric records to see which overlay buttons are shown. A tap must record
 * exactly one ACTION_SET_TEXT on the node, and the test helpers return the text that action
 * carries so it can be checked.
 */
package com.calculator.keyboard

import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CalculatorSuggestionServiceTest {

    private val service = Robolectric.setupService(CalculatorSuggestionService::class.java)
    private val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))

    private fun type(text: String, cursor: Int = text.length): AccessibilityNodeInfo {
        val node = AccessibilityNodeInfo.obtain()
        node.isEditable = true
        node.text = text
        // A collapsed selection makes textSelectionEnd equal the cursor, so the service reads only
        // the text before it.
        node.setTextSelection(cursor, cursor)
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
        shadowOf(event).setSourceNode(node)
        service.onAccessibilityEvent(event)
        return node
    }

    private fun shown() = windows.views.map { (it as Button).text.toString() }

    private fun tapAndReadSetText(node: AccessibilityNodeInfo): String {
        // single() fails the test when no overlay is shown or more than one is.
        windows.views.single().performClick()
        val action = shadowOf(node).performedActionsWithArgs.single()
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, action.first)
        return action.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString()
    }

    @Test
    fun offersTheResultAndInsertsItOnTap() {
        val node = type("total 12+3")
        assertEquals(listOf("12+3 = 15"), shown())
        assertEquals("total 12+3 = 15", tapAndReadSetText(node))
        assertEquals(emptyList<String>(), shown())

        // A manual "=" gets just the result, and text after the cursor stays after it
        val manual = type("12+3= ok", cursor = 5)
        assertEquals(listOf("12+3 = 15"), shown())
        assertEquals("12+3= 15 ok", tapAndReadSetText(manual))
    }

    @Test
    fun removesTheButtonWhenNothingIsToBeOffered() {
        type("12+3")
        // Text with no calculation must remove the button left from "12+3".
        type("hello")
        assertEquals(emptyList<String>(), shown())

        type("12+3")
        service.onInterrupt()
        assertEquals(emptyList<String>(), shown())

        type("12+3")
        PreferenceManager.getDefaultSharedPreferences(service).edit()
            .putBoolean(CalculatorSuggestionService.KEY_SHOW_SUGGESTIONS, false).commit()
        // With the preference off, this event still hides the button the previous event showed,
        // and it adds nothing.
        type("12+3")
        assertEquals(emptyList<String>(), shown())
    }
}
