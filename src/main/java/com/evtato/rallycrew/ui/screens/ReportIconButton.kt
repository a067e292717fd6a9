/*
 * Shows a report icon button that only sets a caller-owned boolean state to true, leaving the
 * caller to react to it.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Report
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ReportIconButton(reportState: MutableState<Boolean>) {
    // Nothing here resets the state to false, so whoever reads it must do so.
    IconButton(onClick = { reportState.value = true }) { Icon(Icons.Default.Report, "Segnala") }
}
