/*
 * Renders three tabs that share one MutableIntState holding the selected index 0, 1 or 2. A click
 * writes that tab's index, and each tab reads itself as selected by comparing the state to its own
 * index.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.evtato.rallycrew.data.Report
import com.evtato.rallycrew.data.UserProfile

private class AdminTabs(
    private val tab: MutableIntState,
    private val reports: State<List<Report>?>,
    private val licenses: State<List<UserProfile>?>,
) {
    @Composable
    fun invoke() {
        // Only unresolved reports are counted in the tab label
        val reportCount = reports.value?.count { !it.resolved } ?: 0
        // With three reports, one of them resolved, this tab gets a count of 2; while reports is
        // null it gets 0.
        Tab(
            selected = tab.intValue == 0,
            onClick = remember(tab) { { tab.intValue = 0 } },
            text = { TabLabel("Segnalazioni", reportCount) }
        )
        Tab(
            selected = tab.intValue == 1,
            onClick = remember(tab) { { tab.intValue = 1 } },
            text = { TabLabel("Licenze", licenses.value?.size ?: 0) }
        )
        Tab(
            selected = tab.intValue == 2,
            onClick = remember(tab) { { tab.intValue = 2 } },
            text = { Text("Annunci") }
        )
    }
}
