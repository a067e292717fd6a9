/*
 * Builds the app's information screens and helpers: a credits page, a feedback dialog and a
 * shortcut to the app's store page. CreditsScreen turns two fixed lists of Credit entries into
 * titled card groups through Section, and hands every link tap to openUrl with the screen's
 * context. FeedbackDialog keeps its message type and text in remembered state, then builds an
 * email body with device details and passes it to sendEmail. openStoreReview tries the store app
 * first and falls back to a web address when no activity can take the intent.
 */
package com.evtato.rallycrew.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.ui.Dropdown
import com.evtato.rallycrew.util.openUrl
import com.evtato.rallycrew.util.sendEmail

/** Schermate informative: crediti (fonti dei dati, tecnologie usate) e documenti
 *  legali, che l'app apre nel browser. */

private val SOURCES = listOf(
    Credit(
        name = "Rallylink.it",
        detail = "Calendario dei rally italiani, moderni e storici (CIRAS, CIRTS, " +
            "Trofeo Rally di Zona). Le gare compaiono nell'app grazie al calendario " +
            "pubblicato da Rallylink.",
        url = "https://www.rallylink.it",
    ),
    Credit(
        name = "eWRC-results.com",
        detail = "Risultati e numero di gare dei profili: l'app legge le pagine " +
            "pubbliche del profilo che colleghi tu.",
        url = "https://www.ewrc-results.com",
    ),
    Credit(
        name = "ACI Sport",
        detail = "Elenco delle tipologie di licenza sportiva. RallyCrew non è " +
            "collegata ad ACI Sport.",
        url = "https://www.acisport.it",
    ),
    Credit(
        name = "Organizzatori delle gare",
        detail = "Loghi e nomi delle gare appartengono ai rispettivi organizzatori.",
        url = null,
    ),
)

/**
 * These entries pass only name and detail, so url takes Credit's default, and Section draws a link
 * only for a non-null url.
 */
private val TECH = listOf(
    Credit("Google Firebase", "Account, database, archivio foto, notifiche e funzioni server"),
    Credit("Jetpack Compose e Material Design", "Interfaccia dell'app e icone Material (Apache 2.0)"),
    Credit("Coil", "Caricamento delle immagini (Apache 2.0)"),
    Credit("Kotlin e Kotlin Coroutines", "Linguaggio e librerie di base (Apache 2.0)"),
    Credit("Google Mobile Ads, User Messaging Platform e Play Billing", "Pubblicità, consenso e acquisti in-app"),
    Credit("Facebook SDK", "Accesso con Facebook"),
    Credit("Credential Manager", "Accesso con Google"),
    Credit("Telegram Bot API", "Verifica del numero di cellulare"),
)

/**
 * The padding(pad) step comes before verticalScroll, so the scrolling area starts below the top
 * bar, while the inner 16dp padding scrolls with the content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreditsScreen(onBack: () -> Unit) {
    // The context is read once per composition and captured by every click lambda below, so
    // openUrl always receives this screen's context.
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Crediti") }, navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Indietro") }
            })
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The intro card uses primaryContainer, which sets it apart from the
            // surfaceContainerLow credit cards that Section draws.
            Card(
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                ),
            ) {
                Text(
                    "RallyCrew esiste grazie a chi pubblica i calendari delle gare e agli strumenti qui sotto.",
                    modifier = Modifier.padding(16.dp),
                )
            }

            // Section calls this lambda only for credits with a non-null url, so only those
            // trigger openUrl.
            Section("Fonti dei dati", SOURCES) { openUrl(context, it) }
            Section("Tecnologie utilizzate", TECH) { openUrl(context, it) }

            Text(
                "Google, Facebook, Telegram e gli altri marchi citati appartengono " +
                    "ai rispettivi proprietari.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // The two legal documents use fixed addresses that are not part of SOURCES or TECH and
            // are opened directly.
            Row(verticalAlignment = Alignment.Top) {
                TextButton(onClick = { openUrl(context, "https://app.example/privacy.html") }) { Text("Informativa privacy") }
                TextButton(onClick = { openUrl(context, "https://app.example/termini.html") }) { Text("Termini e condizioni") }
            }
        }
    }
}

/**
 * Section has no container of its own: its title and cards go straight into the caller's Column,
 * so the caller's 12dp spacing separates each of them.
 */
@Composable
private fun Section(title: String, credits: List<Credit>, onLink: (String) -> Unit) {
    Text(
        title,
        modifier = Modifier.padding(top = 8.dp),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
    // Each credit gets one full-width card in list order, so an empty list leaves only the title.
    credits.forEach { c ->
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            ),
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(c.name, style = MaterialTheme.typography.titleSmall)
                Text(c.detail, style = MaterialTheme.typography.bodyMedium)
                c.url?.let { url ->
                    TextButton(
                        onClick = { onLink(url) },
                        contentPadding = PaddingValues(0.dp),
                    ) { Text(url.removePrefix("https://")) }
                }
            }
        }
    }
}

/**
 * Prepara un messaggio per lo sviluppatore e lo apre nell'app di posta. La
 * versione, il tipo di telefono e l'ID utente finiscono in calce.
 */
@Composable
fun FeedbackDialog(uid: String, onDismiss: () -> Unit) {
    // The context is captured for the confirm click, which hands it to sendEmail.
    val context = LocalContext.current
    val types = listOf("Suggerimento", "Problema", "Altro")
    // Type starts at the first option, and both values survive recomposition only while the dialog
    // stays in composition, so reopening it starts with an empty message.
    var type by remember { mutableStateOf(types[0]) }
    var message by remember { mutableStateOf("") }
    // The send button is enabled only once the message holds a non-whitespace character, so blank
    // or space-only text cannot be sent.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = message.isNotBlank(),
                onClick = {
                    val body = buildString {
                        // The body is the trimmed message, a blank line, a dash line, then one
                        // line with the fixed app version, the Android release, the maker and the
                        // model, and finally the user ID, e.g. "Ciao\n\n—\nRallyCrew … · Android
                        // 14 · Maker Model\nID utente: abc".
                        append(message.trim())
                        append("\n\n—\nRallyCrew 0.9.8")
                        append(" · Android ").append(Build.VERSION.RELEASE)
                        append(" · ").append(Build.MANUFACTURER)
                        append(" ").append(Build.MODEL)
                        append("\nID utente: ").append(uid)
                    }
                    sendEmail(context, "feedback@app.example", "RallyCrew – $type", body)
                    onDismiss()
                },
            ) { Text("Invia") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annulla") } },
        title = { Text("Feedback") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Cosa miglioreresti? Ogni messaggio arriva direttamente allo sviluppatore.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Dropdown receives the label, the options, the current choice, an identity
                // function for the display text and a setter that writes back into type.
                Dropdown("Tipo di messaggio", types, type, { it }, { type = it })
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it.take(2000) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Messaggio") },
                    minLines = 4,
                )
                Text(
                    "Si aprirà la tua app di posta con il messaggio pronto da inviare.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

/** Apre la scheda dell'app nel Play Store; senza Play Store usa la pagina web. */
fun openStoreReview(context: Context) {
    val packageName = context.packageName
    // The market: URI carries this app's own package name, so the same ID is reused in the web
    // fallback.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
    // Pinning the intent to the store package means that without that app installed, startActivity
    // throws ActivityNotFoundException instead of offering another handler.
    intent.setPackage("com.android.vending")
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the given context is not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // Only ActivityNotFoundException is caught, and it leads to the equivalent web page
        // through openUrl with the same package ID.
        openUrl(context, "https://play.google.com/store/apps/details?id=$packageName")
    }
}
