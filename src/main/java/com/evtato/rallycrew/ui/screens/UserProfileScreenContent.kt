/*
 * Draws a user's profile page from two shared states and holds the fetch that refills one of them.
 * The composable only reads missingState and profileState, so it redraws whenever either changes.
 * The companion reload writes profileState after admin actions, replacing the profile with a fresh
 * copy from the repository. Admins also get a card hosting AdminActionsContent, built with the
 * same scope, repository, uid and state, so its taps refresh this same screen.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.data.UserProfile
import com.evtato.rallycrew.ui.EmptyState
import com.evtato.rallycrew.ui.Loading
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UserProfileScreenContent(
    private val profileState: MutableState<UserProfile?>,
    private val missingState: MutableState<Boolean>,
    private val onChat: (String) -> Unit,
    private val uid: String,
    private val isAdmin: Boolean,
    private val scope: CoroutineScope,
    private val repo: Repository
) {

    @Composable
    operator fun invoke(pad: PaddingValues) {
        val profile = profileState.value
        when {
            // Checked before the null test, so a profile marked missing shows the empty message
            // instead of an endless loading indicator.
            missingState.value -> EmptyState("Profilo non disponibile.")
            // A fetch that fails while the value is still null keeps it null, so this branch stays
            // until a fetch succeeds or missingState turns true.
            profile == null -> Loading()
            else -> Column(
                modifier = Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                ProfileHeader(p = profile)
                if (profile.blocked) {
                    Text("Utente bloccato dagli amministratori", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                }
                // The remembered lambda opens the chat with this screen's uid, not with a value
                // read from the profile.
                ContactButtons(profile, "un equipaggio", remember(onChat, uid) { { onChat(uid) } })
                if (isAdmin) {
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                        // A fresh AdminActionsContent is built on each recomposition around the
                        // current profile, and with makes its ColumnScope extension callable using
                        // the Card's column receiver.
                        with(AdminActionsContent(profile, scope, repo, uid, profileState)) { invoke() }
                    }
                }
            }
        }
    }

    /**
     * reload never touches missingState, so a failed fetch keeps the profile already shown.
     */
    companion object {
        // Fetches the profile again; a failed fetch leaves the state as it was
        fun reload(scope: CoroutineScope, repo: Repository, uid: String, profileState: MutableState<UserProfile?>) =
            scope.launch { profileState.value = runCatching { repo.getProfile(uid) }.getOrElse { profileState.value } }
    }
}
