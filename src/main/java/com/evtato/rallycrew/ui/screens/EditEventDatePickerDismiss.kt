/*
 * Cancel button of the date dialog: a tap sets the shared picker state to null, closing it without
 * touching the event's dates.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Chiusura del picker senza scelta.
 */
internal class EditEventDatePickerDismiss(private val picker: MutableState<Int?>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { picker.value = null }) { Text("Annulla") }
    }
}
