/*
 * Shows a single ad with its author and delete/report dialogs, and lists the ads observed for a
 * user. AdDetailScreen loads the ad and then its author in one effect. It keeps every piece of
 * screen state in a remembered MutableState holder, so the top bar and body builders share the
 * same values the dialogs below react to. MyAdsTab collects a repository flow and chooses between
 * a loading indicator, an empty message and a keyed list.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.RallyCrewApp
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.UserProfile
import com.evtato.rallycrew.ui.AdCard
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
    onOpenEvent: (String) -> Unit = {},
) {
    val repo = RallyCrewApp.repository
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each holder is kept as a MutableState object, not just a delegated var, so the same instance
    // can be passed to the top bar and body builders, which read and set it.
    val adState = remember { mutableStateOf<Ad?>(null) }
    var ad by adState
    val authorState = remember { mutableStateOf<UserProfile?>(null) }
    var author by authorState
    val missingState = remember { mutableStateOf(false) }
    var missing by missingState
    val menuState = remember { mutableStateOf(false) }
    val reportState = remember { mutableStateOf(false) }
    var showReport by reportState
    val deleteState = remember { mutableStateOf(false) }
    var showDelete by deleteState

    // Keyed on adId, so a new id cancels the running load and starts a fresh one. A thrown error
    // becomes null, so a failed fetch is treated the same as an absent ad.
    LaunchedEffect(adId) {
        ad = runCatching { repo.getAd(adId) }.getOrNull()
        missing = ad == null
        // The author is fetched only after the ad resolves, because its authorId is needed; if the
        // profile call fails, author stays null.
        ad?.let { a ->
            author = runCatching { repo.getProfile(a.authorId) }.getOrNull()
        }
    }

    Scaffold(
        topBar = { AdDetailTopBar(onBack, adState, scope, repo, ctx, menuState, myUid, canManage, deleteState, reportState)() },
    ) { innerPadding ->
        AdDetailScreenBody(adState, missingState, myUid, onChat, onOpenProfile, repo, onOpenEvent, authorState)(innerPadding)
    }

    if (showReport) {
        ReportDialog(
            onConfirm = { reason -> scope.launch { sendAdReport(ctx, repo, adId, reason) } },
            onDismiss = { showReport = false }
        )
    }
    // Deleting runs in the screen's coroutine scope and leaves the screen with onBack once done.
    if (showDelete) {
        ConfirmDialog(
            title = "Eliminare l'annuncio?",
            message = "L'annuncio verrà cancellato definitivamente.",
            confirmLabel = "Elimina",
            onConfirm = { scope.launch { runCatching { repo.deleteAd(adId) }.onSuccess { onBack() } } },
            onDismiss = { showDelete = false }
        )
    }
}

/** Le tue candidature. */
@Composable
fun MyAdsTab(uid: String, contentPadding: PaddingValues, onOpenAd: (String) -> Unit) {
    val repo = RallyCrewApp.repository
    // Remembered per uid, so a new uid builds a new flow. If the flow fails, catch emits an empty
    // list, so the empty message is shown instead of a crash. The initial null marks that nothing
    // has arrived yet.
    val ads by remember(uid) { repo.observeAdsOf(uid).catch { emit(emptyList()) } }
        .collectAsState(initial = null)

    Column(Modifier.fillMaxSize().padding(contentPadding)) {
        when {
            ads == null -> Loading()
            // The !! is sound here because the branch above already handled null.
            ads!!.isEmpty() -> EmptyState("Non hai ancora candidature.\nApri una gara nella scheda Gare e candidati.")
            else -> LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying rows by ad id keeps each row's item state with its ad when the list
                // reorders or changes.
                items(ads!!, key = { it.id }) { a -> AdCard(a, OpenAdAction(onOpenAd, a)) }
            }
        }
    }
}
