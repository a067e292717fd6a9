/*
 * Shows the administrator buttons of a user profile and turns each tap into a repository write
 * followed by a refresh. A tap launches a coroutine in the given scope. That coroutine stores the
 * opposite of one flag of the captured profile, either licence verification or blocking. It then
 * asks UserProfileScreenContent.reload to fetch the profile again into the shared profileState. A
 * failed write is swallowed by runCatching and the refresh still runs, so the buttons then show
 * whatever the repository returns.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.data.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AdminActionsContent(
    private val profile: UserProfile,
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val uid: String,
    private val profileState: MutableState<UserProfile?>
) {

    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Azioni amministratore", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            // The first action only applies to profiles that have a licence type
            if (profile.licenseType.isNotBlank()) {
                // The click lambda is remembered per profile object, so once reload stores a new
                // profile the next tap flips the refreshed flag rather than the old one.
                OutlinedButton(onClick = remember(scope, repo, uid, profile) {
                    { launchToggleLicenseVerified(scope, repo, uid, profile, profileState) }
                }, modifier = Modifier.fillMaxWidth()) { LicenseButtonLabel(profile) }
            }
            OutlinedButton(onClick = remember(scope, repo, uid, profile) {
                { launchToggleBlocked(scope, repo, uid, profile, profileState) }
            }, modifier = Modifier.fillMaxWidth()) { BlockToggleLabel(profile) }
        }
    }

    private fun launchToggleLicenseVerified(scope: CoroutineScope, repo: Repository, uid: String, profile: UserProfile, state: MutableState<UserProfile?>) {
        scope.launch { toggleLicenseVerified(repo, uid, profile, scope, state) }
    }

    private fun launchToggleBlocked(scope: CoroutineScope, repo: Repository, uid: String, profile: UserProfile, state: MutableState<UserProfile?>) {
        scope.launch { toggleBlocked(repo, uid, profile, scope, state) }
    }
}

/** Conferma o revoca la licenza, poi ricarica il profilo. */
private suspend fun toggleLicenseVerified(repo: Repository, uid: String, profile: UserProfile, scope: CoroutineScope, state: MutableState<UserProfile?>) {
    // The new value is the opposite of the flag in the profile snapshot, so two taps before the
    // refresh arrives both write the same value.
    runCatching { repo.setLicenseVerified(uid, !profile.licenseVerified) }
    // reload launches its own coroutine and returns at once, so this function ends before the
    // refreshed profile is stored.
    UserProfileScreenContent.reload(scope, repo, uid, state)
}

/** Blocca o sblocca l'utente, poi ricarica il profilo. */
private suspend fun toggleBlocked(repo: Repository, uid: String, profile: UserProfile, scope: CoroutineScope, state: MutableState<UserProfile?>) {
    runCatching { repo.setBlocked(uid, !profile.blocked) }
    UserProfileScreenContent.reload(scope, repo, uid, state)
}
