/*
 * Lists upcoming events from observeUpcomingEvents as cards showing name, dates and place. Tapping
 * a card passes the event's id to onEvent. The state starts as null, which shows a spinner; an
 * empty list shows an empty-state message. The create button is added above the list only when
 * canPostEvents is true.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.RallyCrewApp
import com.evtato.rallycrew.ui.EmptyState
import com.evtato.rallycrew.ui.InfoRow
import com.evtato.rallycrew.ui.Loading
import kotlinx.coroutines.flow.catch

/**
 * Gare in programma. onEvent riceve l'id della gara toccata; per gli admin "Nuova gara" lo chiama
 * con un id vuoto, che (come in saveEvent) indica una gara ancora da creare.
 */
@Composable
fun EventsTab(canPostEvents: Boolean, pad: PaddingValues, onEvent: (String) -> Unit) {
    val repo = RallyCrewApp.repository
    // null = caricamento; un errore del flusso mostra la lista vuota.
    val events by remember { repo.observeUpcomingEvents().catch { emit(emptyList()) } }.collectAsState(initial = null)
    Column(Modifier.fillMaxSize().padding(pad)) {
        // The button sits outside the when below, so it stays visible while events load and when
        // the list is empty.
        if (canPostEvents) {
            OutlinedButton(onClick = { onEvent("") }, modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 12.dp)) {
                Icon(Icons.Filled.Add, null)
                Text("Nuova gara")
            }
        }
        when (val list = events) {
            null -> Loading()
            else -> if (list.isEmpty()) {
                EmptyState("Nessuna gara in programma nei prossimi mesi.")
            } else {
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Keying by id ties each card to its event when the list reorders. LazyColumn
                    // requires keys to be unique, so two events with the same id would make it
                    // throw.
                    items(list, key = { it.id }) { e ->
                        ElevatedCard(onClick = { onEvent(e.id) }, modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(e.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                                InfoRow(Icons.Filled.CalendarMonth, e.dates)
                                // Blank parts are dropped before joining. A blank location with
                                // region "Piemonte" gives just "Piemonte"; location "Alba" with
                                // the same region gives "Alba · Piemonte".
                                InfoRow(Icons.Filled.Place, listOf(e.location, e.region).filter { it.isNotBlank() }.joinToString(" · "))
                            }
                        }
                    }
                }
            }
        }
    }
}
