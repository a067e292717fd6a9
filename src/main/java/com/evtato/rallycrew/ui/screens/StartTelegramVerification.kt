/*
 * Gets a Telegram verification link from the repository, marks the screen as waiting, clears info
 * and opens the link. If opening the link throws, waitingTelegram stays true while info shows the
 * error.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.ui.authErrorMessage
import com.evtato.rallycrew.util.openUrl

internal suspend fun startTelegramVerification(
    repo: Repository,
    context: Context,
    waitingTelegram: MutableState<Boolean>,
    info: MutableState<String?>,
) {
    try {
        val link = repo.startTelegramVerification()
        waitingTelegram.value = true
        info.value = null
        openUrl(context, link)
    } catch (e: Exception) {
        // When authErrorMessage is empty, the exception's own message is used, which may be null.
        info.value = e.authErrorMessage().ifEmpty { e.message }
    }
}
