package com.evtato.rallycrew.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.evtato.rallycrew.data.Report
import com.evtato.rallycrew.data.Repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// "Blocca" a livello di segnalazione colpisce l'utente segnalato, individuato in base al tipo di
// target: per gli "ad" l'autore dell'annuncio, per le "chat" l'uid nell'id della chat diverso da
// quello di chi segnala, per gli "user" direttamente il target. Se non è determinabile non fa
// nulla. Il blocco chiede prima conferma.
class ConfirmBlockReportAction(
    private val scope: CoroutineScope,
    private val report: Report,
    private val repo: Repository,
    private val context: Context,
    private val confirm: MutableState<Pair<String, () -> Unit>?>,
) : () -> Unit {
    override fun invoke() {
        // Only built here, not run; the lookup and the block happen only once the user confirms.
        val doBlock: () -> Unit = {
            scope.launch {
                // For a chat id such as "a_b" with reporter "a", the culprit is "b". If no part
                // differs from the reporter, this gives null.
                val culpritId: String? = when (report.targetType) {
                    "ad" -> repo.getAd(report.targetId)?.authorId
                    "user" -> report.targetId
                    "chat" -> report.targetId.split("_").firstOrNull { it != report.reporterId }
                    else -> null
                }
                // A deleted ad, or a chat id with no other uid, ends here silently with no toast.
                if (culpritId == null) return@launch
                runCatching { repo.setBlocked(culpritId, true) }
                    .onSuccess { Toast.makeText(context, "Utente bloccato", Toast.LENGTH_SHORT).show() }
                    .onFailure { Toast.makeText(context, "Errore: ${it.message}", Toast.LENGTH_LONG).show() }
            }
        }
        // The pair is the dialog text plus the action to run on confirmation.
        confirm.value = "Bloccare l'utente segnalato? Non potrà più pubblicare annunci né scrivere in chat." to doBlock
    }
}
