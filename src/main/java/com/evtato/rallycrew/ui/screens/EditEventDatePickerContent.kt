/*
 * Body of the date dialog, drawing a Material DatePicker bound to the given state so the user's
 * pick lands in its selectedDateMillis.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.Composable

/**
 * Contenuto del DatePickerDialog.
 */
internal class EditEventDatePickerContent(private val state: DatePickerState) {
    @Composable
    operator fun ColumnScope.invoke() {
        DatePicker(state)
    }
}
