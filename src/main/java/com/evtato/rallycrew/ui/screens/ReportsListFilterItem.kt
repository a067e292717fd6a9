/*
 * Draws two filter chips that share one Boolean state. Tapping a chip writes that state, and both
 * chips' selected flags are derived from the same value, so selecting one clears the other.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

// Filtri "Aperte / Risolte" in testa alla lista segnalazioni.
class ReportsListFilterItem(
    private val showResolved: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content(
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilterChip(
                selected = !showResolved.value,
                onClick = { showResolved.value = false },
                label = { Text("Aperte") },
            )
            FilterChip(
                selected = showResolved.value,
                onClick = { showResolved.value = true },
                label = { Text("Risolte") },
            )
        }
    }
}
