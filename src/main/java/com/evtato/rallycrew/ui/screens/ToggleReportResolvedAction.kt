/*
 * Flips a report's resolved flag in the repository from a launched coroutine, so invoking the
 * action returns without waiting for the write.
 */
package com.evtato.rallycrew.ui.screens

import com.evtato.rallycrew.data.Report
import com.evtato.rallycrew.data.Repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ToggleReportResolvedAction(
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val report: Report,
) : () -> Unit {
    override fun invoke() {
        // The new value is the negation of the report snapshot held by this action.
        scope.launch { repo.setReportResolved(report.id, !report.resolved) }
    }
}
