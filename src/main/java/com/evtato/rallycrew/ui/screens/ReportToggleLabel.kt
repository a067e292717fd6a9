/*
 * Renders the button label for one report row, picking the text from the report's resolved flag.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.evtato.rallycrew.data.Report

class ReportToggleLabel(
    private val report: Report,
) {
    @Composable
    fun RowScope.Content(
    ) {
        // Resolved reports offer "Riapri" and open ones offer "Archivia".
        Text(if (report.resolved) "Riapri" else "Archivia")
    }
}
