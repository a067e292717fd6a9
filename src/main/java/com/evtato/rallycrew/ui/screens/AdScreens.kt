package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.LockClock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.RallyCrewApp
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.UserProfile
import com.evtato.rallycrew.ui.ConfirmDialog
import com.evtato.rallycrew.ui.EmptyState
import com.evtato.rallycrew.ui.Loading
import com.evtato.rallycrew.ui.ReportDialog
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch

// ---------- Dettaglio annuncio ----------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdDetailScreen(
    adId: String,
    myUid: String,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
    onChat: (String, String) -> Unit,
    canManage: Boolean = false,
    onReport: (String) -> Unit = {},
) {
    val repo = RallyCrewApp.repository
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var ad by remember { mutableStateOf<Ad?>(null) }
    var author by remember { mutableStateOf<UserProfile?>(null) }
    var missing by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }

    // Keyed on adId, so a new id reloads the ad. A failed fetch is treated like a missing ad. The
    // author is fetched only after the ad loads, and if that fails the author card stays hidden.
    LaunchedEffect(adId) {
        ad = runCatching { repo.getAd(adId) }.getOrNull()
        missing = ad == null
        ad?.let { a ->
            author = runCatching { repo.getProfile(a.authorId) }.getOrNull()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Annuncio") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Indietro")
                    }
                },
                actions = {
                    val a = ad
                    if (a != null && myUid.isNotBlank()) {
                        Box {
                            IconButton(onClick = { showMenu = true }) {
                                Icon(Icons.Filled.MoreVert, "Altro")
                            }
                            DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                                // Managers get close and delete but never report. Everyone else
                                // gets only report.
                                if (canManage) {
                                    if (a.status == "open") {
                                        DropdownMenuItem(
                                            text = { Text("Segna chiuso") },
                                            leadingIcon = { Icon(Icons.Filled.LockClock, null) },
                                            onClick = {
                                                showMenu = false
                                                scope.launch {
                                                    // After closing, the ad is fetched again so the new
                                                    // status reaches the screen. The "Segna chiuso" item
                                                    // appears only while status is "open".
                                                    runCatching { repo.closeAd(a.id) }
                                                        .onSuccess { ad = repo.getAd(a.id) }
                                                        .onFailure { toast(ctx, "Azione non riuscita.") }
                                                }
                                            }
                                        )
                                    }
                                    DropdownMenuItem(
                                        text = { Text("Elimina annuncio") },
                                        leadingIcon = { Icon(Icons.Filled.Delete, null) },
                                        onClick = { showMenu = false; showDelete = true }
                                    )
                                } else {
                                    DropdownMenuItem(
                                        text = { Text("Segnala") },
                                        leadingIcon = { Icon(Icons.Filled.Flag, null) },
                                        onClick = { showMenu = false; showReport = true }
                                    )
                                }
                            }
                        }
                    }
                }
            )
        }
    ) { innerPadding ->
        val a = ad
        when {
            // The loaded ad is checked first, then missing. Loading shows only while the ad is
            // null and the fetch has not yet reported it absent.
            a != null -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(innerPadding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                AdBody(a)
                // The chat button shows only on "seeking" ads, to signed-in users who are not the
                // author.
                if (a.type == "seeking" && a.authorId != myUid && myUid.isNotBlank()) {
                    Button(
                        onClick = { onChat(a.authorId, "Ciao, ho visto il tuo annuncio") },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Icon(Icons.Filled.Chat, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Scrivi a ${a.authorName}")
                    }
                }
                author?.let { au ->
                    Card(
                        Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                        onClick = { onOpenProfile(au.uid) }
                    ) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // When the profile has no display name, the name stored on the ad is
                            // used. The same rule applies to the title below.
                            AvatarOrInitials(au.photoUrl, au.displayName ?: a.authorName, 44.dp)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(au.displayName ?: a.authorName, fontWeight = FontWeight.SemiBold)
                                val people = buildList {
                                    // The licence line needs licenseType, and the navigator line
                                    // needs navigatorName. With neither present, no secondary text
                                    // is shown.
                                    if (!au.licenseType.isNullOrBlank()) {
                                        add("${CategoryStrings.driverCategoryLabel(au.licenseType)} · ${licenseTypeLabel(au.licenseType)}")
                                    }
                                    if (!au.navigatorName.isNullOrBlank()) add("Navigatore: ${au.navigatorName}")
                                }
                                if (people.isNotEmpty()) {
                                    Text(
                                        people.joinToString("\n"),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                            Icon(Icons.Filled.OpenInNew, null, tint = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
            }
            missing -> EmptyState("Annuncio non disponibile.")
            else -> Loading()
        }
    }

    // The report targets adId from the parameters, not the loaded ad, so it can be sent with just
    // the id.
    if (showReport) {
        ReportDialog(
            onConfirm = { reason -> scope.launch { reportAd(ctx, repo, adId, reason) } },
            onDismiss = { showReport = false }
        )
    }
    // Deleting runs in the screen's coroutine scope and receives onBack for leaving the screen.
    if (showDelete) {
        ConfirmDialog(
            title = "Eliminare l'annuncio?",
            message = "L'annuncio verrà cancellato definitivamente.",
            confirmLabel = "Elimina",
            onConfirm = { scope.launch { deleteAd(repo, adId, onBack) } },
            onDismiss = { showDelete = false }
        )
    }
}

/** Le tue candidature. */
@Composable
fun MyAdsTab(uid: String, contentPadding: PaddingValues, onOpenAd: (String) -> Unit) {
    val repo = RallyCrewApp.repository
    // remember(uid) rebuilds the flow only when uid changes. catch turns a failing stream into an
    // empty list, so the tab shows the empty state rather than loading forever. The initial null
    // tells "still loading" apart from "no ads".
    val ads by remember(uid) { repo.observeAdsOf(uid).catch { emit(emptyList()) } }
        .collectAsState(initial = null)

    Column(Modifier.fillMaxSize().padding(contentPadding)) {
        when {
            ads == null -> Loading()
            // ads is a delegated property, so it cannot be smart-cast. The null case is handled by
            // the branch above.
            ads!!.isEmpty() -> EmptyState("Non hai ancora candidature.\nApri una gara nella scheda Gare e candidati.")
            else -> LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Items are keyed by ad id. LazyColumn throws on duplicate keys, so the list must
                // not hold the same id twice.
                items(ads!!, key = { it.id }) { a -> AdCard(a, onOpenAd = onOpenAd) }
            }
        }
    }
}
