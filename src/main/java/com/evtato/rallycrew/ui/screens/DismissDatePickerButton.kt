package com.evtato.rallycrew.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Dismiss button in the DatePickerDialog — just closes the picker without
 * touching the selected date.
 */
internal class DismissDatePickerButton(
    private val showPicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Only hides the picker; the stored date keeps its previous value, so cancelling never
        // clears a confirmed date.
        TextButton(
            onClick = { showPicker.value = false },
            content = { Text("Annulla") },
        )
    }
}
