/*
 * Builds the settings screen as a single scrolling Compose column, grouped into appearance, help,
 * information and account sections. The caller supplies the context, the navigation callbacks, the
 * user id and the state holders through the constructor, and then calls the instance as a
 * composable. Theme and privacy state are only read here. The feedback, logout and delete flags
 * are MutableState owned by the caller, and this screen only ever sets them to true, so showing
 * and dismissing the matching dialogs happens outside it.
 */
package com.evtato.rallycrew.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.monetization.Monetization
import com.evtato.rallycrew.ui.Dropdown
import com.evtato.rallycrew.ui.theme.ThemeMode
import com.evtato.rallycrew.ui.theme.ThemePrefs
import com.evtato.rallycrew.util.openUrl

/**
 * Holds the dependencies for one screen instance; invoke must run inside a composition because it
 * reads states and CompositionLocals.
 */
internal class SettingsScreenContent(
    private val context: Context,
    private val onTutorial: () -> Unit,
    private val onCredits: () -> Unit,
    private val uid: String,
    private val themeMode: State<ThemeMode>,
    private val privacyRequired: State<Boolean>,
    private val feedback: MutableState<Boolean>,
    private val confirmLogout: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // Delegating these locals to the caller's MutableState makes an assignment inside a click
        // lambda write straight through to the shared state instead of to a copy.
        var feedback by feedback
        var confirmLogout by confirmLogout
        var confirmDelete by confirmDelete
        // The scaffold padding is applied before verticalScroll, so the scrollable area itself
        // stays clear of the bars. rememberScrollState keeps the scroll offset across
        // recompositions.
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState())
        ) {
            Section("Aspetto")
            Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                // Reading themeMode here makes the dropdown recompose when it changes. The shown
                // selection comes from this state, not from the callback, so a pick appears only
                // once the state reflects what ThemePrefs stored.
                val mode by themeMode
                Dropdown("Tema dell'app", ThemeMode.entries, mode, { it.label }, {
                    ThemePrefs.set(context, it)
                })
            }
            Item(Icons.Filled.Notifications, "Notifiche", "Messaggi e gare seguite") {
                // EXTRA_APP_PACKAGE points the system notification settings at this app's own
                // page.
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                // runCatching swallows any exception from startActivity, for example when no
                // activity handles the intent, so the tap does nothing instead of crashing.
                runCatching { context.startActivity(intent) }
            }
            // The ad-consent entry is built only while privacyRequired is true, and reading value
            // here adds or removes it on recomposition.
            if (privacyRequired.value) {
                Item(Icons.Filled.PrivacyTip, "Preferenze pubblicità",
                    "Consenso agli annunci personalizzati") {
                    (context as? Activity)?.let { Monetization.showPrivacyOptions(it) }
                }
            }
            HorizontalDivider(Modifier.padding(top = 8.dp))
            Section("Aiuto")
            Item(Icons.AutoMirrored.Filled.Help, "Come funziona RallyCrew") { onTutorial() }
            Item(Icons.Filled.Email, "Feedback e suggerimenti",
                "Scrivi direttamente allo sviluppatore") { feedback = true }
            Item(Icons.Filled.Star, "Lascia una recensione") { openStoreReview(context) }
            HorizontalDivider(Modifier.padding(top = 8.dp))
            Section("Informazioni")
            Item(Icons.Filled.Policy, "Informativa privacy") {
                openUrl(context, "https://app.example/privacy.html")
            }
            Item(Icons.Filled.Gavel, "Termini e condizioni") {
                openUrl(context, "https://app.example/termini.html")
            }
            Item(Icons.Filled.Info, "Crediti e fonti") { onCredits() }
            HorizontalDivider(Modifier.padding(top = 8.dp))
            Section("Account")
            // The clipboard is read here in composable scope because CompositionLocals cannot be
            // read inside the click lambda.
            val clipboard = LocalClipboardManager.current
            ListItem(
                { Text("Il tuo ID (da inviare all'organizzatore)") },
                modifier = Modifier.clickable {
                    // The full uid is copied, even though the supporting text below cuts it to one
                    // line with an ellipsis.
                    clipboard.setText(AnnotatedString(uid))
                    Toast.makeText(context, "ID copiato", Toast.LENGTH_SHORT).show()
                },
                supportingContent = {
                    Text(uid, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                leadingContent = { Icon(Icons.Filled.ContentCopy, null) },
                trailingContent = { Icon(Icons.AutoMirrored.Filled.Logout, null) },
            )
            // Logging out and deleting only set confirmation flags here; the actual work runs
            // wherever those states are handled.
            Item(Icons.AutoMirrored.Filled.Logout, "Esci") { confirmLogout = true }
            ListItem(
                { Text("Elimina account", color = MaterialTheme.colorScheme.error) },
                modifier = Modifier.clickable { confirmDelete = true },
                supportingContent = {
                    Text("Cancella i dati associati al tuo account")
                },
                leadingContent = {
                    Icon(Icons.Filled.DeleteForever, null,
                        tint = MaterialTheme.colorScheme.error)
                },
            )
            Text(
                "RallyCrew 0.9.8",
                Modifier.fillMaxWidth().padding(24.dp).align(Alignment.CenterHorizontally),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
