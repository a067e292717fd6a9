/*
 * Builds the admin moderation screen: a scaffold with a top bar and three tabs listing reports,
 * profiles whose licences await verification, and every ad. AdminScreen collects the reports and
 * licences flows once and passes the lists down, so the tab badges and the first two tabs read the
 * same collection. The ads flow is collected only inside its own tab. Each list treats a null
 * value as still loading and shows Loading. Moderation buttons launch repository calls in a
 * composition-scoped coroutine wrapped in runCatching, and the cards refresh only when the
 * observed flows emit again, while destructive actions first park a message or ad in state that
 * opens a ConfirmDialog.
 */
package com.evtato.rallycrew.ui.screens

import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.RallyCrewApp
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.Report
import com.evtato.rallycrew.data.UserProfile
import com.evtato.rallycrew.data.formatChatTime
import com.evtato.rallycrew.ui.ConfirmDialog
import com.evtato.rallycrew.ui.EmptyState
import com.evtato.rallycrew.ui.Loading
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * Owns the selected tab and the two shared flows, and hands navigation to the caller through the
 * four callbacks, which receive an ad, user or chat id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminScreen(onBack: () -> Unit, onOpenAd: (String) -> Unit, onOpenUser: (String) -> Unit, onOpenChat: (String) -> Unit) {
    val repo = RallyCrewApp.repository
    val context = LocalContext.current
    // The flow is remembered so recomposition does not restart collection. A failing flow emits an
    // empty list instead of throwing, and a toast says the list could not be loaded. The null
    // initial value means "still loading" until the first emission.
    val reports by remember { repo.observeReports().catch {
        Toast.makeText(context, "Segnalazioni non caricate: ${it.message}", Toast.LENGTH_LONG).show(); emit(emptyList()) } }.collectAsState(initial = null)
    val licenses by remember { repo.observeLicensesToVerify().catch {
        Toast.makeText(context, "Licenze non caricate: ${it.message}", Toast.LENGTH_LONG).show(); emit(emptyList()) } }.collectAsState(initial = null)
    // The tab index is saveable, so it survives configuration changes: 0 selects reports, 1
    // selects licences, and any other value selects all ads.
    var tab by rememberSaveable { mutableIntStateOf(0) }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(title = { Text("Admin") }, navigationIcon = { IconButton(onClick = onBack) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "Indietro")
                } })
                TabRow(selectedTabIndex = tab) {
                    // The badge counts only unresolved reports, so 5 reports with 2 resolved show
                    // 3. While loading, null becomes 0, and TabLabel then draws no badge.
                    Tab(selected = tab == 0, onClick = { tab = 0 }, text = { TabLabel("Segnalazioni", reports?.count { !it.resolved } ?: 0) })
                    // Unlike the reports badge, this counts every profile in the emitted list,
                    // because the whole list is pending work.
                    Tab(selected = tab == 1, onClick = { tab = 1 }, text = { TabLabel("Licenze", licenses?.size ?: 0) })
                    Tab(selected = tab == 2, onClick = { tab = 2 }, text = { Text("Tutti gli annunci") })
                }
            }
        }
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Only the selected tab is composed, so AllAdsList and its flow exist only while tab
            // 2, or any index other than 0 or 1, is active.
            when (tab) {
                0 -> ReportsList(reports, onOpenAd, onOpenUser, onOpenChat)
                1 -> LicensesList(licenses, onOpenUser)
                else -> AllAdsList(onOpenAd)
            }
        }
    }
}

/**
 * Shows the label, plus a badge only when count is positive. A zero or negative count shows the
 * label alone.
 */
@Composable
internal fun TabLabel(label: String, count: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label)
        if (count > 0) Badge(modifier = Modifier.padding(start = 6.dp)) { Text("$count") }
    }
}

@Composable
private fun ReportsList(
    reports: List<Report>?,
    onOpenAd: (String) -> Unit,
    onOpenUser: (String) -> Unit,
    onOpenChat: (String) -> Unit
) {
    val repo = RallyCrewApp.repository
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Di default mostra solo le segnalazioni aperte; si possono includere le risolte.
    var showResolved by rememberSaveable { mutableStateOf(false) }
    // Cache uid -> nome visualizzato.
    val names = remember { mutableStateMapOf<String, String>() }
    // Conferma prima di nascondere un contenuto o bloccare un utente: messaggio e azione da eseguire.
    val pendingHide = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }

    // While reports is null, this draws Loading and returns early, so the effect, list and dialog
    // below are not composed.
    val all = reports ?: run { Loading(); return }
    // With showResolved false, only reports whose resolved flag is false remain. With it true, the
    // list is kept whole.
    val shown = all.filter { showResolved || !it.resolved }

    // Risolve i nomi mancanti (chi segnala e utenti segnalati).
    LaunchedEffect(shown.map { it.id }) {
        // Each report contributes its reporter, plus its target when targetType is "user". Blank
        // or cached uids are dropped, and duplicates are removed: two reports from A and one about
        // user B, with A cached, give [B]. In the loop, a cancellation is rethrown so the effect
        // stops, while any other failure or a missing profile stores "Utente".
        val uidsToResolve = shown.flatMap { listOf(it.reporterId) + if (it.targetType == "user") listOf(it.targetId) else emptyList() }
            .filter { it.isNotBlank() && it !in names }
            .distinct()
        // The effect is keyed on the visible ids, so toggling the filter or a new report restarts
        // it and cancels the previous run. Names already stored stay cached; a cancelled fetch
        // stores nothing, so the next run resolves that uid again.
        uidsToResolve.forEach { uid ->
            names[uid] = runCatching { repo.getProfile(uid)?.displayName }
                .onFailure { if (it is CancellationException) throw it }.getOrNull() ?: "Utente"
        }
    }

    // The filter chip is the first item and always shows, so the filter can still be changed when
    // nothing matches.
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            FilterChip(
                selected = showResolved,
                onClick = { showResolved = !showResolved },
                label = { Text(if (showResolved) "Tutte (incl. risolte)" else "Solo aperte") },
                modifier = Modifier.padding(bottom = 4.dp)
            )
        }
        // The empty message sits below the chip instead of replacing the list, unlike the other
        // two tabs.
        if (shown.isEmpty()) {
            item { Text("Nessuna segnalazione.", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)) }
        }
        // Items are keyed by report id, so rows keep their identity and scroll position when
        // reports are added or resolved.
        items(shown, key = { it.id }) { report ->
            ElevatedCard {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    // "…" is a placeholder until the effect above stores the reporter's name.
                    val reporter = names[report.reporterId] ?: "…"
                    Text("Da: $reporter", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
                    // Only "ad" and "chat" show the raw target id. Any other targetType, including
                    // "user", is treated as a user and shows the cached name.
                    val targetLine = when (report.targetType) {
                        "ad" -> "Annuncio: ${report.targetId}"
                        "chat" -> "Chat: ${report.targetId}"
                        else -> "Utente segnalato: ${names[report.targetId] ?: "…"}"
                    }
                    Text(targetLine, style = MaterialTheme.typography.titleSmall)
                    Text(report.reason, style = MaterialTheme.typography.bodyMedium)
                    // listOfNotNull drops the null tag of an open report, so a resolved one reads
                    // as the time, " · ", then "risolta".
                    Text(
                        listOfNotNull(formatChatTime(report.createdAt), if (report.resolved) "risolta" else null).joinToString(" · "),
                        style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )
                    Spacer(Modifier.height(8.dp))
                    // Azioni di moderazione.
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Resolves or reopens. This code changes no local state, so the card only
                        // changes when the observed reports flow emits again.
                        TextButton(onClick = ToggleReportResolvedAction(scope, repo, report)) { with(ReportToggleLabel(report)) { Content() } }
                        // The middle button depends on targetType: "ad" gets open and hide, "chat"
                        // gets open chat, and any other value gets open profile.
                        when (report.targetType) {
                            "ad" -> {
                                TextButton(onClick = { onOpenAd(report.targetId) }) { Text("Apri annuncio") }
                                // Hiding an ad goes through the confirm dialog, as does blocking.
                                TextButton(onClick = {
                                    pendingHide.value = "Nascondere l'annuncio segnalato?" to {
                                        // The two calls are wrapped separately, so a failure
                                        // closing the ad does not stop the report from being
                                        // marked resolved. The ad is closed first. The coroutine
                                        // belongs to this list's scope, so leaving the tab cancels
                                        // it.
                                        scope.launch {
                                            runCatching { repo.setAdOpen(report.targetId, false) }
                                            runCatching { repo.setReportResolved(report.id, true) }
                                        }
                                    }
                                }) { Text("Nascondi") }
                            }
                            "chat" -> {
                                TextButton(onClick = { onOpenChat(report.targetId) }) { Text("Apri chat") }
                            }
                            else -> {
                                TextButton(onClick = { onOpenUser(report.targetId) }) { Text("Apri profilo") }
                            }
                        }
                        // Blocca l'utente segnalato (autore, altro partecipante o profilo), previa conferma.
                        TextButton(onClick = ConfirmBlockReportAction(scope, report, repo, context, pendingHide)) { Text("Blocca") }
                    }
                }
            }
        }
    }

    // Dialog di conferma per le azioni sui contenuti segnalati.
    pendingHide.value?.let { (message, action) ->
        ConfirmDialog(
            title = "Conferma",
            message = message,
            confirmLabel = "Conferma",
            onConfirm = action,
            onDismiss = { pendingHide.value = null }
        )
    }
}

/**
 * Three states: null shows Loading, an empty list shows EmptyState, and otherwise a list keyed by
 * uid shows a heading and one card per profile.
 */
@Composable
private fun LicensesList(owners: List<UserProfile>?, onOpenUser: (String) -> Unit) {
    val repo = RallyCrewApp.repository
    val scope = rememberCoroutineScope()
    val all = owners ?: run { Loading(); return }
    // The empty state replaces the whole list, heading included, and return skips the rest of the
    // function.
    if (all.isEmpty()) { EmptyState("Nessuna licenza da verificare."); return }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text("Licenze da verificare", style = MaterialTheme.typography.titleMedium) }
        items(all, key = { it.uid }) { user ->
            ElevatedCard {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(user.displayName, style = MaterialTheme.typography.titleSmall)
                        TextButton(onClick = { onOpenUser(user.uid) }) { Text("Vedi profilo / licenza") }
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // The click handler is built from this list's scope, the repository and
                        // the profile on the card.
                        Button(onClick = VerifyLicenseAction(scope, repo, user)) { Text("Verifica") }
                        // The save is wrapped in runCatching, so a failure is swallowed without a
                        // message, and the card changes only if the licences flow emits again.
                        OutlinedButton(onClick = {
                            scope.launch {
                                // Rejecting withdraws the declared licence, so the user leaves the pending list.
                                runCatching { repo.saveProfile(user.copy(licenseType = "")) }
                            }
                        }) { Text("Rifiuta") }
                    }
                }
            }
        }
    }
}

/**
 * Collects all ads itself. Because the remembered flow lives in this composable, leaving the tab
 * drops the collection, and coming back starts a new one, showing Loading until the first
 * emission.
 */
@Composable
private fun AllAdsList(onOpenAd: (String) -> Unit) {
    val repo = RallyCrewApp.repository
    val scope = rememberCoroutineScope()
    // A failing flow emits an empty list with no toast, so an error looks the same as having no
    // ads.
    val adsFlow = remember { repo.observeAllAds().catch { emit(emptyList()) } }
    val adsState = adsFlow.collectAsState(initial = null)
    // Annuncio in attesa di conferma dell'eliminazione.
    var pendingDelete by remember { mutableStateOf<Ad?>(null) }

    // Same null-means-loading rule as the other lists: Loading is drawn, and composition of this
    // function ends here.
    val ads = adsState.value ?: run { Loading(); return }
    if (ads.isEmpty()) { EmptyState("Nessun annuncio."); return }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Annuncio + badge stato + azioni di moderazione.
        items(ads, key = { it.id }) { ad ->
            ElevatedCard {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(ad.rallyName, style = MaterialTheme.typography.titleSmall)
                            Text(ad.authorName, style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f))
                            val date = formatChatTime(ad.createdAt)
                            // The date line is omitted when formatChatTime gives a blank string.
                            if (date.isNotBlank()) Text(date, style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                        }
                        // With selected always true and onClick null, the chip works as a
                        // read-only status badge whose text comes from adStatusLabel.
                        StatusFilterChip(label = adStatusLabel(ad.open), selected = true, onClick = null)
                    }
                    Spacer(Modifier.height(8.dp))
                    // The action row scrolls horizontally, so the buttons are not clipped on
                    // narrow screens.
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(onClick = { onOpenAd(ad.id) }) { Text("Apri") }
                        // Nasconde chiudendo l'annuncio, o lo ripubblica se è chiuso.
                        TextButton(onClick = ToggleAdAction(scope, repo, ad)) { with(AllAdsToggleLabel(ad)) { invoke() } }
                        // Tapping only stores the ad, so nothing is deleted until the dialog is
                        // confirmed.
                        TextButton(onClick = { pendingDelete = ad }) { Text("Elimina", color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        }
    }
    // Eliminazione definitiva, previa conferma.
    pendingDelete?.let { ad ->
        ConfirmDialog(
            title = "Eliminare l'annuncio?",
            message = "\"${ad.rallyName}\" di ${ad.authorName} verrà cancellato.",
            confirmLabel = "Elimina",
            onConfirm = {
                scope.launch {
                    // Failures are discarded by runCatching. The coroutine runs in this list's
                    // scope, so leaving the tab during the call cancels it.
                    runCatching { deleteAdAction(repo, ad) }
                }
            },
            onDismiss = { pendingDelete = null }
        )
    }
}

/** Etichetta dello stato di un annuncio: aperto o chiuso. */
internal fun adStatusLabel(open: Boolean): String = if (open) "Aperto" else "Chiuso"

/** Chip di stato; con onClick null è solo un badge. */
@Composable
internal fun StatusFilterChip(label: String, selected: Boolean, onClick: (() -> Unit)?) {
    // FilterChip takes a non-null onClick, so a null callback is wrapped in a lambda that does
    // nothing when tapped.
    FilterChip(selected = selected, onClick = { onClick?.invoke() }, label = { Text(label) })
}
