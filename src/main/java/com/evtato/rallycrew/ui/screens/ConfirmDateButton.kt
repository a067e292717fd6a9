/*
 * On click, copies the picker state's date into the shared date holder and clears the flag that
 * keeps the picker shown.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Confirm button in the DatePickerDialog — stores the selected date and
 * closes the picker.
 */
internal class ConfirmDateButton(
    private val state: DatePickerState,
    private val date: MutableState<Long?>,
    private val showPicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // A null selection is copied as is, so confirming with no day picked clears any stored
        // date.
        TextButton(
            onClick = {
                date.value = state.selectedDateMillis
                showPicker.value = false
            },
            content = { Text("OK") },
        )
    }
}
