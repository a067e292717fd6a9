/*
 * Label for the end-date button, showing the formatted end date once one is set, or a
 * required-field placeholder otherwise.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evtato.rallycrew.data.RallyEvent
import com.evtato.rallycrew.data.formatDate

/**
 * Testo del pulsante per la data di fine dell'evento.
 */
internal class EditEventEndDateLabel(private val e: MutableState<RallyEvent>) {
    @Composable
    operator fun RowScope.invoke() {
        // An endDate of zero or below counts as unset and shows the placeholder.
        Text(
            if (e.value.endDate > 0) "Al ${formatDate(e.value.endDate)}" else "Data fine *",
            maxLines = 1,
        )
    }
}
