/*
 * Shows a single event. It collects the event, its ads and the set of followed events as Compose
 * state, and lays them out in a LazyColumn: banner, info, create-ad buttons, then two ad sections
 * split by ad type. The top bar receives the event and ad state, the scope, the context and
 * confirmDelete, so deletion is requested there by setting that flag, while this screen shows the
 * confirmation and performs the delete. Flow errors become a null event, an empty ad list or an
 * empty followed set. Small icon, title and button composables used by the screen are also defined
 * here.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.RallyCrewApp
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.AdType
import com.evtato.rallycrew.data.RallyEvent
import com.evtato.rallycrew.ui.ConfirmDialog
import com.evtato.rallycrew.ui.Loading
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/** Dettaglio gara: info, candidature collegate e, per gli admin, modifica ed eliminazione. */
@Composable
fun EventDetailScreen(
    eventId: String,
    isAdmin: Boolean,
    onBack: () -> Unit,
    onCreateAd: (AdType) -> Unit,
    onOpenAd: (String) -> Unit,
    onEditEvent: () -> Unit,
) {
    val repo = RallyCrewApp.repository
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered per eventId, so a new flow is built only when the id changes. collectAsState
    // starts at null, and an error also emits null, so a failed load keeps the spinner showing.
    val eventState = remember(eventId) { repo.observeEvent(eventId).catch { emit(null) } }.collectAsState(initial = null)
    val adsState = remember(eventId) { repo.observeAdsForEvent(eventId).catch { emit(emptyList()) } }.collectAsState(initial = emptyList())
    // Unlike the two flows above, this one is remembered without a key, so it is built once while
    // the screen stays composed.
    val followed by remember { repo.observeFollowedEvents().catch { emit(emptySet()) } }.collectAsState(initial = emptySet())
    val confirmDelete = remember { mutableStateOf(false) }
    Scaffold(topBar = {
        EventDetailTopBarContent(onBack, isAdmin, onEditEvent, eventState, scope, context, adsState, confirmDelete)
    }) { pad ->
        val e = eventState.value ?: run { Loading(); return@Scaffold }
        // Ads of any type other than these two appear in neither section.
        val navs = adsState.value.filter { it.type == AdType.NAVIGATORE_DISPONIBILE }
        val drivers = adsState.value.filter { it.type == AdType.CERCO_NAVIGATORE }
        LazyColumn(contentPadding = pad, verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { EventDetailBanner(e) }
            // I pezzi sono chiamati dentro item {}: passati come lambda del LazyColumn mancherebbe il
            // bridge Function3 a runtime. EventInfoItem fissa evento e "seguita" alla costruzione.
            item { EventInfoItem(e, eventId in followed, scope, repo, eventId, context)(this) }
            item { AdButtonsItem(onCreateAd)(this) }
            item { NavigatorsTitleItem(navs)(this) }
            // Keys come from ad ids, so rows keep their identity when the list changes. The index
            // passed to the key and item classes runs from 0 until navs.size, so it always lies
            // within navs.
            items(navs.size, key = NavigatorItemKey({ it.id }, navs)) { NavigatorAdItem(navs, onOpenAd)(this, it) }
            item { DriversTitleItem(drivers)(this) }
            items(drivers.size, key = DriverItemKey({ it.id }, drivers)) { DriverAdItem(drivers, onOpenAd)(this, it) }
        }
    }
    // The dialog sits outside the Scaffold, so it overlays the whole screen. onBack runs only
    // after deleteEvent returns; any exception instead shows its message in a long toast.
    if (confirmDelete.value) {
        ConfirmDialog("Eliminare la gara?", "La gara e il suo dettaglio non saranno più visibili.", "Elimina",
            onConfirm = {
                scope.launch {
                    try {
                        repo.deleteEvent(eventId)
                        onBack()
                    } catch (e: Exception) {
                        Toast.makeText(context, "Operazione non riuscita: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            },
            onDismiss = { confirmDelete.value = false })
    }
}

@Composable
fun EventDetailTitle() {
    Text("Gara")
}

/** Il pulsante della barra in alto condivide la gara (stessi argomenti di EventDetailShareAction). */
suspend fun eventDetailShareClick(context: Context, e: RallyEvent, ads: State<List<Ad>>) {
    EventDetailShareAction(context, e, ads)()
}

@Composable
fun ShareIcon() {
    Icon(Icons.Filled.Share, "Condividi la gara")
}

@Composable
fun EditIcon() {
    Icon(Icons.Filled.Edit, "Modifica gara")
}

@Composable
fun DeleteIcon() {
    Icon(Icons.Filled.Delete, "Elimina gara")
}

/** Segui / smetti di seguire: onShare riceve il nuovo stato voluto. */
@Composable
fun FollowButton(following: Boolean, onShare: (Boolean) -> Unit) {
    // For example, following = true shows the outlined button, and a tap calls onShare(false).
    if (following) {
        OutlinedButton(onClick = { onShare(false) }) { Icon(Icons.Filled.NotificationsActive, null); Text("Stai seguendo la gara") }
    } else {
        Button(onClick = { onShare(true) }) { Icon(Icons.Filled.NotificationsNone, null); Text("Segui la gara") }
    }
}

@Composable
fun SectionTitle(title: String) {
    // The 16 dp side padding matches the padding around the ad cards in the lists below.
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp))
}
