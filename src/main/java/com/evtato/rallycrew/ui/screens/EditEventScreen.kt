/*
 * A form for creating or editing a rally event. The event lives in one MutableState holding a
 * RallyEvent: every field writes back through copy(), and the form reads from a snapshot of it.
 * For a non-blank id, the first value of observeEvent is loaded before the form shows; a new event
 * starts from RallyEvent(). On save, the id is resolved first, a newly picked logo is uploaded
 * second, and then the event is saved and onSaved is called. The date dialog opens according to
 * which date picker.value names.
 */
package com.evtato.rallycrew.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.RallyCrewApp
import com.evtato.rallycrew.data.REGIONS
import com.evtato.rallycrew.data.RallyEvent
import com.evtato.rallycrew.data.SURFACES
import com.evtato.rallycrew.data.formatDate
import com.evtato.rallycrew.ui.Dropdown
import com.evtato.rallycrew.ui.Field
import com.evtato.rallycrew.ui.Loading
import com.evtato.rallycrew.util.toJpeg
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Creazione (eventId nullo o vuoto) o modifica di una gara, per gli admin. */
@Composable
fun EditEventScreen(eventId: String?, onBack: () -> Unit, onSaved: () -> Unit) {
    val repo = RallyCrewApp.repository
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val e = remember { mutableStateOf(RallyEvent()) }
    // Una gara esistente si carica prima di mostrare il modulo.
    var loaded by remember { mutableStateOf(eventId.isNullOrBlank()) }
    LaunchedEffect(eventId) {
        if (!eventId.isNullOrBlank()) {
            // first() takes a single emission, so the form is not overwritten while it is being
            // edited. If loading throws or yields null, e keeps the blank RallyEvent() and loaded
            // still becomes true, so the form opens empty.
            runCatching { repo.observeEvent(eventId).first() }.getOrNull()?.let { e.value = it }
            loaded = true
        }
    }
    // 0 = data di inizio, 1 = data di fine, null = picker chiuso.
    val picker = remember { mutableStateOf<Int?>(null) }
    val newLogo = remember { mutableStateOf<Bitmap?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The picker's uri, which is null when nothing is chosen, is passed with newLogo to
    // EditEventPickImageUpdate inside a coroutine.
    val pickLogo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        scope.launch { EditEventPickImageUpdate(context, uri, newLogo)() }
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text(if (eventId.isNullOrBlank()) "Nuova gara" else "Modifica gara") },
            navigationIcon = { EventDetailBackButton(onBack)() })
    }) { pad ->
        if (!loaded) { Loading(); return@Scaffold }
        // ev is only for reading; each onChange copies from e.value instead, so it builds on the
        // latest state.
        val ev = e.value
        Column(Modifier.fillMaxSize().padding(pad).imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Field(ev.name, { e.value = e.value.copy(name = it) }, "Nome della gara *")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { picker.value = 0 }, modifier = Modifier.weight(1f)) {
                    // A startDate of 0 or below counts as unset and shows the required label.
                    Text(if (ev.startDate > 0) "Dal ${formatDate(ev.startDate)}" else "Data inizio *", maxLines = 1)
                }
                OutlinedButton(onClick = { picker.value = 1 }, modifier = Modifier.weight(1f)) {
                    with(EditEventEndDateLabel(e)) { invoke() }
                }
            }
            Dropdown("Regione", REGIONS, ev.region.ifBlank { null }, { it }, { e.value = e.value.copy(region = it) })
            Field(ev.location, { e.value = e.value.copy(location = it) }, "Località")
            Field(ev.series, { e.value = e.value.copy(series = it) }, "Serie / campionato")
            Dropdown("Fondo", SURFACES, ev.surface.ifBlank { null }, { it }, { e.value = e.value.copy(surface = it) })
            // category stores the raw value "moderne" or "storiche". Only the label is mapped, so
            // any value other than "storiche" displays as "Moderne".
            Dropdown("Categoria", listOf("moderne", "storiche"), ev.category, { if (it == "storiche") "Storiche" else "Moderne" },
                { e.value = e.value.copy(category = it) })
            // The website is trimmed on every change, so leading or trailing spaces never stay in
            // the field.
            Field(ev.website, { e.value = e.value.copy(website = it.trim()) }, "Sito ufficiale", keyboardType = KeyboardType.Uri)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Gara annullata", modifier = Modifier.weight(1f))
                Switch(ev.cancelled, { e.value = e.value.copy(cancelled = it) })
            }
            OutlinedButton(onClick = { pickLogo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                modifier = Modifier.fillMaxWidth()) {
                Text(if (newLogo.value != null || ev.logoUrl.isNotBlank()) "Cambia logo" else "Scegli logo")
            }
            newLogo.value?.let { Image(it.asImageBitmap(), "Logo", Modifier.height(96.dp)) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Salva is enabled only with a name, a start date and an end date above 0, and no save
            // running. busy also stops a second tap while a save is in progress.
            Button(
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            // Una gara nuova riceve qui il suo id, che serve anche al percorso del logo.
                            val id = e.value.id.ifBlank { repo.newEventId() }
                            // The logo is uploaded only when a new bitmap was picked, and the URL
                            // returned replaces the old one; otherwise the stored logoUrl is kept.
                            // The upload comes before saveEvent so the saved record already
                            // carries the new URL.
                            val logoUrl = newLogo.value?.let { repo.uploadEventLogo(id, it.toJpeg()) } ?: e.value.logoUrl
                            repo.saveEvent(e.value.copy(id = id, logoUrl = logoUrl))
                            onSaved()
                        } catch (x: Exception) {
                            error = "Salvataggio non riuscito: ${x.message}"
                            // Resetting busy on failure enables Salva again for a retry; on
                            // success busy is left true.
                            busy = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = ev.name.isNotBlank() && ev.startDate > 0 && ev.endDate > 0 && !busy,
            ) { Text("Salva") }
        }
        // which == 0 seeds the dialog from startDate and any other value seeds it from endDate. A
        // date of 0 or less gives the picker no initial selection. The confirm and dismiss helpers
        // receive picker so they can close the dialog.
        picker.value?.let { which ->
            val state = rememberDatePickerState(initialSelectedDateMillis = (if (which == 0) ev.startDate else ev.endDate).takeIf { it > 0 })
            DatePickerDialog(
                onDismissRequest = { picker.value = null },
                confirmButton = { EditEventDatePickerConfirm(state, which, e, picker)() },
                dismissButton = { EditEventDatePickerDismiss(picker)() },
            ) { with(EditEventDatePickerContent(state)) { invoke() } }
        }
    }
}
