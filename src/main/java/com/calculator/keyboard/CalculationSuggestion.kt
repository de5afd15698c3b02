package com.calculator.keyboard

/** A calculation found at the end of typed text, its result and the text that inserts it. */
internal data class CalculationSuggestion(
    val expression: String,
    val result: String,
    val replacementText: String,
    val previewHistory: String
)
