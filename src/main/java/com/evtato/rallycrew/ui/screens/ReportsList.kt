/*
 * Lays out the given reports in a lazily composed vertical list, wrapping each one in a Card
 * filled by ReportCardContent. The name map, callbacks, scope, repository, context and confirm
 * state are passed through unchanged.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.evtato.rallycrew.data.Report
import com.evtato.rallycrew.data.Repository
import kotlinx.coroutines.CoroutineScope

@Composable
fun ReportsList(
    reports: List<Report>,
    names: SnapshotStateMap<String, String>,
    onOpenAd: (String) -> Unit,
    onOpenUser: (String) -> Unit,
    onOpenChat: (String) -> Unit,
    scope: CoroutineScope,
    repo: Repository,
    context: Context,
    confirm: MutableState<Pair<String, () -> Unit>?>,
) {
    LazyColumn {
        // Keying items by report id keeps each card's composition tied to its report across
        // reorders and inserts. Ids must be unique within the list, because LazyColumn throws on
        // duplicate keys.
        items(
            reports,
            { it.id },
        ) { report ->
            Card {
                ReportCardContent(
                    report,
                    names,
                    onOpenAd,
                    onOpenUser,
                    onOpenChat,
                    scope,
                    repo,
                    context,
                    confirm,
                )
            }
        }
    }
}
