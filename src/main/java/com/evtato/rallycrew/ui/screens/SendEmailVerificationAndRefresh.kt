/*
 * Requests a verification email and puts the outcome in info: either a prompt naming st.email or
 * the text from authErrorMessage. In demo mode it then calls refresh with the same scope,
 * callback, state and repository.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.runtime.MutableState
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.data.VerificationState
import com.evtato.rallycrew.ui.authErrorMessage
import kotlinx.coroutines.CoroutineScope

internal suspend fun sendEmailVerificationAndRefresh(
    repo: Repository,
    st: VerificationState,
    info: MutableState<String?>,
    scope: CoroutineScope,
    onChanged: () -> Unit,
    state: MutableState<VerificationState?>,
) {
    // A thrown exception does not escape; its message replaces the prompt, and the demo refresh
    // still runs afterwards.
    info.value = try {
        repo.sendEmailVerification()
        "Email inviata a ${st.email}. Apri il link e poi tocca \"Ho verificato\"."
    } catch (e: Exception) {
        e.authErrorMessage()
    }
    if (repo.isDemo) refresh(scope, onChanged, state, repo)
}
