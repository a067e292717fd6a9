package com.evtato.rallycrew.ui.screens

import androidx.compose.runtime.MutableState
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.data.UserProfile

/** Ricarica il profilo; se la richiesta fallisce il profilo diventa null. */
suspend fun loadProfile(
    repository: Repository,
    uid: String,
    profile: MutableState<UserProfile?>,
) {
    // runCatching catches every failure, cancellation included, so an error replaces the old
    // profile with null instead of keeping it.
    profile.value = runCatching { repository.getProfile(uid) }.getOrNull()
}
