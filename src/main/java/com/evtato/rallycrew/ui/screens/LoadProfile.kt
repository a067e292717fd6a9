package com.evtato.rallycrew.ui.screens

import androidx.compose.runtime.MutableState
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.data.UserProfile
import kotlinx.coroutines.CancellationException

/** Ricarica il profilo; se la richiesta fallisce il profilo diventa null. */
suspend fun loadProfile(
    repository: Repository,
    uid: String,
    profile: MutableState<UserProfile?>,
) {
    // An error replaces the old profile with null instead of keeping it; a cancellation is passed
    // on, so the caller stops and the profile stays as it was.
    profile.value = runCatching { repository.getProfile(uid) }
        .onFailure { if (it is CancellationException) throw it }.getOrNull()
}
