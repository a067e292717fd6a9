/*
 * Renders the full date picker bound to the given state, so a pick stays in that state until the
 * confirm button copies its selected millis out.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.Composable

/**
 * Content slot of the DatePickerDialog. Wraps the full `DatePicker`.
 */
internal class DatePickerContent(
    private val state: DatePickerState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        DatePicker(
            state = state,
        )
    }
}
