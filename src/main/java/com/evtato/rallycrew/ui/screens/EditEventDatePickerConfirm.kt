/*
 * Confirm button of the date dialog: on tap it writes the selected day into the edited event, then
 * closes the dialog by clearing the shared picker state.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evtato.rallycrew.data.RallyEvent

/**
 * Conferma della data scelta nel picker.
 */
internal class EditEventDatePickerConfirm(
    private val state: DatePickerState,
    private val which: Int,
    private val e: MutableState<RallyEvent>,
    private val picker: MutableState<Int?>
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            val sel = state.selectedDateMillis
            if (sel != null) {
                // When which is 0 the start is set and an earlier end is raised to it (start 10,
                // end 7 gives end 10); any other value sets only the end.
                e.value = if (which == 0) e.value.copy(startDate = sel,
                    endDate = if (e.value.endDate < sel) sel else e.value.endDate)
                else e.value.copy(
                    endDate = sel
                )
            }
            picker.value = null
        }) { Text("OK") }
    }
}
