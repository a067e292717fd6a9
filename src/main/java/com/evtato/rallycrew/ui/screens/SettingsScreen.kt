package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.evtato.rallycrew.RallyCrewApp
import com.evtato.rallycrew.monetization.ConsentGatherer
import com.evtato.rallycrew.monetization.Monetization
import com.evtato.rallycrew.ui.ConfirmDialog
import com.evtato.rallycrew.ui.theme.ThemeMode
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
    // Coroutines launched from this scope are cancelled when SettingsScreen leaves the
    // composition, including a logout or delete still running after navigation.
    val scope = rememberCoroutineScope()
    // The selected radio button follows ThemePrefs.mode, so a change made elsewhere also
    // recomposes this list.
    val mode by ThemePrefs.mode.collectAsState()
    // A change to this flag recomposes the screen and swaps which Privacy row is shown below.
    val privacyRequired by Monetization.privacyOptionsRequired.collectAsState()
    var showFeedback by remember { mutableStateOf(false) }
    var confirmLogout by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Impostazioni") }, navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Indietro") }
            })
        },
    ) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            PlaybackCard()

            Section("Aspetto")
            ThemeMode.entries.forEach { option ->
                ListItem(
                    headlineContent = { Text(option.label) },
                    supportingContent = {
                        Text(when (option) {
                            // This `when` is an expression over ThemeMode, so a new entry fails to
                            // compile until it gets a description here.
                            ThemeMode.SYSTEM -> "Segue la modalità scura del sistema"
                            ThemeMode.LIGHT -> "Schema chiaro sempre attivo"
                            ThemeMode.DARK -> "Schema scuro sempre attivo"
                        })
                    },
                    leadingContent = {
                        RadioButton(selected = mode == option, onClick = { ThemePrefs.set(context, option) })
                    },
                    modifier = Modifier.clickable { ThemePrefs.set(context, option) },
                )
            }

            Section("Aiuto")
            Item(Icons.Outlined.School, "Tutorial", "Riapri il breve tutorial iniziale") { onTutorial() }

            Section("Privacy")
            // The ad privacy options entry is only offered when the consent flow requires it
            if (privacyRequired) {
                Item(Icons.Outlined.Lock, "Impostazioni privacy della pubblicità", "Consenso per la pubblicità personalizzata") {
                    ConsentGatherer.showPrivacyOptions(context)
                }
            } else {
                Item(Icons.Outlined.Lock, "Privacy", "Puoi usare l'app senza registrare l'account") { }
            }

            Section("Account")
            Item(Icons.AutoMirrored.Filled.ExitToApp, "Esci dall'account", "Torna alla schermata di accesso") { confirmLogout = true }
            Item(Icons.Outlined.Delete, "Elimina account", "Rimuove definitivamente profilo, candidature e chat") { confirmDelete = true }

            Section("Informazioni")
            Item(Icons.Outlined.PrivacyTip, "Privacy", "Dati minimi: profilo, candidature e messaggi") { }
            Item(Icons.Outlined.Info, "Credits", "Toolkit di crediti preparato in modo anonimo") { onCredits() }
            Item(Icons.AutoMirrored.Filled.Chat, "Feedback", "Scrivi a team@contact.example") { showFeedback = true }

            Spacer(Modifier.height(32.dp))
        }
    }

    // Closing the feedback dialog resets the flag, so it can be reopened later.
    if (showFeedback) FeedbackDialog(uid = uid) { showFeedback = false }
    // The confirm lambda only launches the logout. The trailing lambda clears confirmLogout, which
    // is the only place the flag is reset.
    if (confirmLogout) ConfirmDialog(
        "Esci",
        "Vuoi uscire dall'account?",
        "Esci",
        { scope.launch { performLogout(context, repo) } }) {
        confirmLogout = false
    }
    // Deletion runs in the same composition-bound scope as logout, and only the trailing lambda
    // clears confirmDelete.
    if (confirmDelete) ConfirmDialog(
        "Eliminare l'account?",
        "Profilo, candidature e chat verranno cancellati definitivamente. L'operazione non si può annullare.",
        "Elimina",
        { scope.launch { deleteAccount(repo, context) } }) { confirmDelete = false }
}

@Composable
private fun Section(title: String) {
    Text(
        title,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
    )
}

@Composable
private fun Item(icon: ImageVector, title: String, subtitle: String? = null, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = subtitle?.let { { Text(it) } },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}
