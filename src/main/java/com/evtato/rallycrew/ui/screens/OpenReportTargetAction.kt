package com.evtato.rallycrew.ui.screens

import com.evtato.rallycrew.data.Report

// Un tap sulla segnalazione apre il suo target (annuncio, chat o utente).
class OpenReportTargetAction(
    private val report: Report,
    private val onOpenAd: (String) -> Unit,
    private val onOpenUser: (String) -> Unit,
    private val onOpenChat: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A targetType other than "ad", "user" or "chat" matches no branch, so the tap does
        // nothing.
        when (report.targetType) {
            "ad" -> onOpenAd(report.targetId)
            "user" -> onOpenUser(report.targetId)
            "chat" -> onOpenChat(report.targetId)
        }
    }
}
