/*
 * Renders the body of one moderation report card. It shows a header row with the report's type
 * label and creation time, then the reason, the reporter line, an optional "Gestita" badge and two
 * action buttons. Reporter and target names are read from a shared snapshot map keyed by user id,
 * so names added to it later recompose the text. Until a name is present, an ellipsis shows in its
 * place. The open button routes the target id to one of three navigation callbacks by target type,
 * and the second button flips the resolved flag through the repository in the caller's scope.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.data.Report
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.data.formatChatTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ReportCardContent(
    report: Report,
    names: SnapshotStateMap<String, String>,
    onOpenAd: (String) -> Unit,
    onOpenUser: (String) -> Unit,
    onOpenChat: (String) -> Unit,
    scope: CoroutineScope,
    repo: Repository,
    context: Context,
    confirm: MutableState<Pair<String, () -> Unit>?>,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A weight of 1 gives the type label all leftover width, which pushes the time to the
            // row's right edge.
            Text(
                text = report.typeLabel,
                modifier = Modifier.weight(1.0f),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                text = formatChatTime(report.createdAt),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Text(
            text = report.reason,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
        )
        val who = names[report.reporterId] ?: "…"
        // Only reports whose targetType is "user" name their target, giving "Segnalato da X ·
        // profilo di Y". For chat or ad targets the suffix is empty and only the reporter is
        // shown.
        val target = if (report.targetType == "user") {
            " · profilo di " + (names[report.targetId] ?: "…")
        } else {
            ""
        }
        Text(
            text = "Segnalato da $who$target",
            style = MaterialTheme.typography.bodySmall,
        )
        if (report.resolved) {
            Text(
                text = "Gestita",
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Apre l'annuncio, il profilo o la chat segnalati.
            TextButton(
                onClick = {
                    when (report.targetType) {
                        "user" -> onOpenUser(report.targetId)
                        "chat" -> onOpenChat(report.targetId)
                        else -> onOpenAd(report.targetId)
                    }
                },
            ) {
                Text("Apri")
            }
            TextButton(
                onClick = {
                    scope.launch {
                        // Passing the negated flag makes one button both resolve an open report
                        // and reopen a handled one. The label and badge change only when the
                        // caller supplies an updated Report.
                        repo.setReportResolved(report.id, !report.resolved)
                    }
                },
            ) {
                Text(if (report.resolved) "Riapri" else "Segna gestita")
            }
        }
    }
}
