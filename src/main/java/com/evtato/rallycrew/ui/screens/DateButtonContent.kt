/*
 * Fills the date button with a calendar icon and a label: the stored millis formatted by
 * formatDate, or a placeholder while none is stored.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evtato.rallycrew.data.formatDate

/**
 * Slot `content` of the OutlinedButton that opens the DatePicker.
 */
internal class DateButtonContent(
    private val date: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(Icons.Default.CalendarMonth, contentDescription = null)
        // Reading date.value here makes the label recompose whenever the stored date changes.
        val label = date.value?.let { formatDate(it) } ?: "Data della gara *"
        Text("  $label")
    }
}
