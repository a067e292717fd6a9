package com.evtato.rallycrew.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evtato.rallycrew.data.Report
import com.evtato.rallycrew.data.Repository
import kotlinx.coroutines.CoroutineScope

/** Renders one entry of the admin reports list as a card. */
class ReportsListItemContent(
    private val items: List<Report>,
    private val names: SnapshotStateMap<String, String>,
    private val onOpenAd: (String) -> Unit,
    private val onOpenUser: (String) -> Unit,
    private val onOpenChat: (String) -> Unit,
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val context: Context,
    private val confirm: MutableState<Pair<String, () -> Unit>?>,
) {
    /**
     * Draws the report at the given index inside a card; the index must lie within items, or the
     * lookup throws IndexOutOfBoundsException, and itemScope is not read here.
     */
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val report = items[index]
        // The container color comes from the current theme's surfaceContainerLow, so the card
        // changes with the active color scheme.
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
            // Every constructor value is passed unchanged to ReportCardContent, which builds the
            // card's body, so this class only picks the report and supplies the card.
            ReportCardContent(report, names, onOpenAd, onOpenUser, onOpenChat, scope, repo, context, confirm)
        }
    }
}
