/*
 * Checks only the result string of suggest. Typed "x", leading words, thousands and decimal commas
 * and long fractions are normalized as shown. Phone numbers, lone numbers, division by zero and
 * malformed operators give no suggestion.
 */
package com.calculator.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MathExpressionEvaluatorTest {

    private fun result(text: String) = MathExpressionEvaluator().suggest(text)?.result

    @Test
    fun normalizesTypedNumbersAndOperators() {
        assertEquals("12", result("3 x 4"))
        assertEquals("7", result("box 3+4"))
        assertEquals("1239", result("1,234+5"))
        assertEquals("2.5", result("1,5+1"))
        assertEquals("0.333333", result("1/3"))
    }

    @Test
    fun offersNothingForPhoneNumbersLoneNumbersAndBadMath() {
        for (text in listOf("(555) 123-4567", "555-123-4567", "5", "-5", "5/0", "2+*3")) assertNull(text, result(text))
    }
}
