/*
 * Turns arithmetic typed at the end of some text into a suggested answer. suggest is the entry
 * point: it finds where the expression ends, either at a trailing equals sign or at the end of the
 * text, and uses trailingExpression to pull out the run of math characters before that point. It
 * rejects text that is too long, looks like a phone number or has no operator, then normalizes the
 * symbols and evaluates the result with exp4j. It returns the text to insert after the cursor plus
 * a preview line, and the class keeps no state between calls.
 */
package com.calculator.keyboard

import net.objecthunter.exp4j.ExpressionBuilder

internal class MathExpressionEvaluator {

    /**
     * Returns null as soon as any step fails. For "2+3" the replacement is " = 5", for "2+3 " it
     * is "= 5", for "2+3 =" it is " 5", and for "2+3 = " it is "5".
     */
    fun suggest(textBeforeCursor: String): CalculationSuggestion? {
        if (textBeforeCursor.isBlank()) return null

        val equalsIndex = trailingEqualsIndex(textBeforeCursor)
        val isManualEquals = equalsIndex >= 0
        val rawExpression: String
        val replacementPrefix: String

        if (isManualEquals) {
            val trailingAfterEquals = textBeforeCursor.substring(equalsIndex + 1)
            if (trailingAfterEquals.any { !it.isWhitespace() }) return null
            val beforeEquals = textBeforeCursor.substring(0, equalsIndex).trimEnd()
            rawExpression = trailingExpression(beforeEquals) ?: return null
            if (!beforeEquals.endsWith(rawExpression)) return null
            replacementPrefix = if (trailingAfterEquals.endsWith(" ")) "" else " "
        } else {
            val trimmed = textBeforeCursor.trimEnd()
            rawExpression = trailingExpression(trimmed) ?: return null
            if (!trimmed.endsWith(rawExpression)) return null
            // Only insert the leading space when the user hasn't typed one already
            replacementPrefix = if (textBeforeCursor.length == trimmed.length) " = " else "= "
        }

        if (rawExpression.length > 80) return null
        if (looksLikePhoneNumber(rawExpression)) return null

        val normalized = normalize(rawExpression)
        // A lone number such as "42" or "-5" would just evaluate to itself, so an operator is
        // required.
        if (!hasBinaryOperator(normalized)) return null
        val result = evaluateNormalized(normalized) ?: return null

        return CalculationSuggestion(
            expression = rawExpression,
            result = result,
            replacementText = replacementPrefix + result,
            previewHistory = "$rawExpression = $result"
        )
    }

    /**
     * Walks backward over math characters and whitespace, then trims the run. For "box 3+4" the
     * scan stops at 'o', the leading 'x' is skipped, and the result is "3+4".
     */
    private fun trailingExpression(text: String): String? {
        if (text.isEmpty()) return null

        var start = text.length
        while (start > 0 && isMathChar(text[start - 1])) {
            start--
        }
        // A leading x or X ends a word, as in "box 3+4", and is no multiplication sign.
        while (start < text.length && text[start] in "xX") start++

        val candidate = text.substring(start).trim()
        if (candidate.isEmpty()) return null
        if (!balancedParentheses(candidate)) return null
        return candidate
    }

    private fun trailingEqualsIndex(text: String): Int {
        var index = text.length - 1
        while (index >= 0 && text[index].isWhitespace()) index--
        return if (index >= 0 && text[index] == '=') index else -1
    }

    private fun isMathChar(char: Char): Boolean {
        return char.isDigit() ||
            char == '.' ||
            char == ',' ||
            char.isWhitespace() ||
            char in MATH_CHARS
    }

    /**
     * The count rises on '(' and falls on ')'. Dropping below zero, as in ")(", means a closing
     * bracket came before its opener, so the text is rejected even though the totals match.
     */
    private fun balancedParentheses(candidate: String): Boolean {
        var balance = 0
        for (char in candidate) {
            if (char == '(') balance++ else if (char == ')') balance--
            if (balance < 0) return false
        }
        return balance == 0
    }

    private fun hasBinaryOperator(normalized: String): Boolean {
        if (normalized.length < 2) return false
        var index = 0
        // A leading sign is unary, not an operator
        if (normalized[0] == '-' || normalized[0] == '+') index++
        while (index < normalized.length) {
            if (normalized[index] in "+-*/%^") return true
            index++
        }
        return false
    }

    // Heuristic: digit groups joined only by +, -, parentheses or dots are treated as phone numbers
    private fun looksLikePhoneNumber(candidate: String): Boolean {
        val compact = candidate.replace("\\s+".toRegex(), "")
        if (compact.any { it in "*/%^×÷xX" }) return false

        val digitCount = compact.count { it.isDigit() }
        if (digitCount < 7) return false
        if (!compact.all { it.isDigit() || it in "+-()." }) return false
        if (compact.startsWith("+") && compact.contains('-')) return true
        if (compact.count { it == '-' } >= 2) return true
        return compact.contains('(') && compact.contains(')')
    }

    private fun normalize(candidate: String): String {
        var expression = candidate.trim()
            .replace('×', '*')
            .replace('÷', '/')
            .replace('−', '-')
            .replace('–', '-')
            .replace('—', '-')

        // Turns "3 x 4" into "3*4". An x between digits counts as multiplication only here.
        expression = expression.replace("(?<=\\d)\\s*[xX]\\s*(?=\\d)".toRegex(), "*")
        // Removes a comma that is followed by exactly three digits, so "1,000+2" becomes "1000+2".
        // A comma in "1,5+2" stays and the next step turns it into a decimal point.
        expression = expression.replace("(?<=\\d),(?=\\d{3}(?:\\D|$))".toRegex(), "")
        expression = expression.replace(',', '.')
        return expression.replace("\\s+".toRegex(), "")
    }

    private fun evaluateNormalized(expression: String): String? {
        if (expression.isEmpty()) return null

        return try {
            val value = ExpressionBuilder(expression).build().evaluate()
            // Parse errors and any other exception from exp4j yield null, and so do NaN and
            // infinite values.
            if (value.isNaN() || value.isInfinite()) null else formatResult(value)
        } catch (_: Exception) {
            null
        }
    }

    private fun formatResult(value: Double): String {
        val asLong = value.toLong()
        // A whole number such as 5.0 prints as "5". Whole values beyond the Long range fail the
        // round trip and are printed by the formatted branch instead.
        if (value % 1.0 == 0.0 && asLong.toDouble() == value) {
            return asLong.toString()
        }
        // Rounds to six places and drops trailing zeros, so 0.5 prints as "0.5" and 2/3 prints as
        // "0.666667".
        return String.format("%.6f", value).trimEnd('0').trimEnd('.')
    }

    companion object {
        private const val MATH_CHARS = "+-*/%^()×÷−–—xX"
    }
}
