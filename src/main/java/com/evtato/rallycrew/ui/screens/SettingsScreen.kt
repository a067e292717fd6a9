/*
 * Builds the settings screen: a top bar with a back button above a list drawn by
 * SettingsScreenContent, plus the feedback, logout and account deletion dialogs. Whether each
 * dialog is open is held in a MutableState flag created here. The flags are passed into the
 * content, so its rows can set them to true, while each dialog's close lambda sets them back to
 * false. Confirming logout or deletion launches a coroutine in a scope tied to this composition.
 * Section and Item are the shared building blocks for headers and clickable rows.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.evtato.rallycrew.RallyCrewApp
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.data.SocialAuth
import com.evtato.rallycrew.monetization.Monetization
import com.evtato.rallycrew.ui.ConfirmDialog
import com.evtato.rallycrew.ui.authErrorMessage
import com.evtato.rallycrew.ui.theme.ThemePrefs

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    uid: String,
    onBack: () -> Unit,
    onCredits: () -> Unit,
    onTutorial: () -> Unit,
) {
    val repo = RallyCrewApp.repository
    val context = LocalContext.current
    // Coroutines launched from the dialogs run in this scope and are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The theme shown in the list follows ThemePrefs.mode, so a change made elsewhere also
    // recomposes it.
    val mode = ThemePrefs.mode.collectAsState()
    // A change to this flag recomposes the list and shows or hides the ad privacy row.
    val privacyRequired = Monetization.privacyOptionsRequired.collectAsState()
    // These flags use remember rather than rememberSaveable, so an open dialog closes again after
    // a configuration change.
    val showFeedback = remember { mutableStateOf(false) }
    val confirmLogout = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }

    // SettingsScreenContent returns a function, which is then called with the Scaffold's inner
    // padding so the list stays clear of the top bar.
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Impostazioni") }, navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Indietro") }
            })
        },
    ) { padding ->
        SettingsScreenContent(
            context, onTutorial, onCredits, uid, mode, privacyRequired, showFeedback, confirmLogout, confirmDelete,
        )(padding)
    }

    // The dialogs are declared after the Scaffold, so they appear over the list whenever their
    // flag is true.
    if (showFeedback.value) FeedbackDialog(uid = uid) { showFeedback.value = false }
    // The trailing lambda clears the flag, which removes the dialog from composition on the next
    // recomposition.
    if (confirmLogout.value) ConfirmDialog(
        "Esci",
        "Vuoi uscire dall'account?",
        "Esci",
        { scope.launch { performLogout(context, repo) } }) {
        confirmLogout.value = false
    }
    if (confirmDelete.value) ConfirmDialog(
        "Eliminare l'account?",
        "Profilo, candidature e chat verranno cancellati definitivamente. L'operazione non si può annullare.",
        "Elimina",
        { scope.launch { deleteAccount(repo, context) } }) { confirmDelete.value = false }
}

@Composable
internal fun Section(title: String) {
    // Section headers use the primary color, with extra top padding to separate one group of rows
    // from the previous one.
    Text(
        title,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
    )
}

@Composable
internal fun Item(icon: ImageVector, title: String, subtitle: String? = null, onClick: () -> Unit) {
    // When subtitle is null, supportingContent is also null and the row shows only its headline;
    // the icon has no content description, so accessibility services skip it and read the title.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = subtitle?.let { { Text(it) } },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/** Esce dall'account (AppRoot torna all'accesso), poi azzera lo stato dei provider social. */
private suspend fun performLogout(context: Context, repo: Repository) {
    repo.signOut()
    SocialAuth.signOutProviders(context)
}

/** Elimina l'account (AppRoot torna all'accesso); se non riesce lo dice. */
private suspend fun deleteAccount(repo: Repository, context: Context) {
    try {
        // A failure shows the exception's auth error message in a long toast, and the screen stays
        // open; on success no message is shown here.
        repo.deleteAccount()
    } catch (e: Exception) {
        Toast.makeText(context, "Eliminazione non riuscita: ${e.authErrorMessage()}", Toast.LENGTH_LONG).show()
    }
}
