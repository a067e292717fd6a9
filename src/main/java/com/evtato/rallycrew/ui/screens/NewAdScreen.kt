/*
 * A Compose form that gathers an ad's type, rally name, date, region and notes and hands them to
 * the repository's createAd. Two effects fill the remembered state from outside: one loads the
 * profile for uid to pick the default type and region, and the other follows the event stream for
 * eventId to keep name, date and region in step with it. The two may finish in either order. The
 * fields write straight into the same state, and the publish button checks it in a fixed order
 * before launching the save, calling onDone only after createAd returns without throwing. The date
 * picker reads and writes the same date and visibility holders that the form uses.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtato.rallycrew.RallyCrewApp
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.AdType
import com.evtato.rallycrew.data.REGIONS
import com.evtato.rallycrew.data.RallyEvent
import com.evtato.rallycrew.data.Role
import com.evtato.rallycrew.data.UserProfile
import com.evtato.rallycrew.ui.Dropdown
import com.evtato.rallycrew.util.Constants

import kotlinx.coroutines.launch

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Schermata per la creazione di un nuovo annuncio.
 * Gestisce la selezione del tipo (NAVIGATORE_DISPONIBILE o CERCO_NAVIGATORE)
 * e la compilazione dei campi obbligatori.
 *
 * Se eventId è valorizzato, precompila automaticamente i campi
 * con i dati dell'evento: rally = nome evento, data = inizio, regione = regione dell'evento.
 * I campi precompilati appaiono readonly con una nota esplicativa.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewAdScreen(
    uid: String,
    onDone: () -> Unit,
    onBack: () -> Unit,
    eventId: String = "",
    presetType: AdType? = null   // forza il tipo annuncio
) {
    // Fetched from the application object on each recomposition; every repository call below goes
    // through this instance.
    val repository = RallyCrewApp.repository
    // Bound to this composition, so a save still running when the screen leaves composition is
    // cancelled with it.
    val scope = rememberCoroutineScope()

    // Stays null until getProfile returns; while it is null, publishing falls back to an empty
    // author name and the PILOTA role.
    var userProfile by remember { mutableStateOf<UserProfile?>(null) }

    // Tipo annuncio: se presetType è fornito lo usa direttamente, altrimenti deduce dal ruolo
    var adType by remember { mutableStateOf(AdType.CERCO_NAVIGATORE) }
    var rallyName by remember { mutableStateOf("") }
    // Kept as a MutableState object, and not only delegated, because the holder itself is passed
    // to ConfirmDateButton below; rallyDate on the next line reads and writes the same value. Null
    // means no date has been chosen yet, which the publish checks refuse.
    val rallyDateState = remember { mutableStateOf<Long?>(null) }
    var rallyDate by rallyDateState
    // Written from three places: the profile effect, every event emission, and the region dropdown
    // while no event is linked.
    var region by remember { mutableStateOf<String?>(null) }
    // Capped by the field's onValueChange at Constants.MAX_AD_DESCRIPTION. An edit that would go
    // past the cap is dropped whole, not cut: with a cap of N, a paste that would bring the text
    // to N + 1 characters leaves the old text unchanged.
    var description by remember { mutableStateOf("") }
    // Same pattern as the date: the holder goes to the dialog buttons, and showDateDialog is this
    // screen's view of it.
    val showDateState = remember { mutableStateOf(false) }
    var showDateDialog by showDateState
    // Bound to the exposed menu's expanded state; both the anchor's toggle and the menu's
    // dismissal write it.
    var showTypeDropdown by remember { mutableStateOf(false) }
    // Null hides the error card; each failed check or failed save replaces the text.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // True while createAd runs, so a second tap can't publish the same ad twice.
    var busy by remember { mutableStateOf(false) }

    // Evento collegato a monte — stato osservato live
    var linkedEvent by remember { mutableStateOf<RallyEvent?>(null) }

    // Keyed on uid, so the profile is fetched again only if uid changes. If getProfile yields
    // null, the type and the region keep their starting values.
    LaunchedEffect(uid) {
        userProfile = repository.getProfile(uid)
        userProfile?.let { profile ->
            adType = presetType ?: when (profile.role) {
                // Example: with no presetType, a NAVIGATORE profile gets NAVIGATORE_DISPONIBILE
                // and every other role gets CERCO_NAVIGATORE; a non-null presetType wins over
                // both.
                Role.NAVIGATORE -> AdType.NAVIGATORE_DISPONIBILE
                else -> AdType.CERCO_NAVIGATORE
            }
            // Default region from the profile. A linked event's region wins, whether it arrived
            // before the profile or arrives after it.
            region = linkedEvent?.region ?: profile.region
        }
    }

    // Carica e osserva l'evento collegato se eventId è valorizzato.
    if (eventId.isNotBlank()) {
        // Called only while eventId is non-blank. If eventId turns blank the effect leaves
        // composition and its collection is cancelled, and a new eventId restarts it.
        LaunchedEffect(eventId) {
            // Collects for as long as the effect lives, so each later emission overwrites name,
            // date and region again, including anything typed before the first event arrived.
            repository.observeEvent(eventId).collect { event ->
                if (event == null) return@collect
                // Reached only for non-null events; a null emission leaves the previous
                // linkedEvent and the field values untouched.
                linkedEvent = event
                // Precompila i campi con i dati live dell'evento
                rallyName    = event.name
                rallyDate  = event.startDate
                region     = event.region
            }
        }
    }

    // Follows linkedEvent, not eventId. Until the first event arrives, the fields stay editable
    // and the banner stays hidden, while the title already uses the event wording because its test
    // reads eventId.
    val isFromEvent = linkedEvent != null

    // innerPadding carries the top bar's height and is applied before the horizontal padding, so
    // the form starts below the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(if (eventId.isNotBlank()) "Disponiti per l'evento"
                         else "Nuovo annuncio")
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "Indietro")
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Adds to the column's 16 dp spacing, so the first real element sits 8 + 16 = 24 dp
            // below the top bar.
            Spacer(modifier = Modifier.height(8.dp))

            // Banner info — visibile solo quando si arriva da un evento
            if (isFromEvent) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer
                    ),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Icon(
                            Icons.Default.CalendarMonth, null,
                            tint = MaterialTheme.colorScheme.onSecondaryContainer,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "I campi sono precompilati con i dati ufficiali dell'evento. " +
                            "Aggiorna automaticamente se i dettagli cambiano su Oh! Rally!",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSecondaryContainer
                        )
                    }
                }
            }

            // Tipo annuncio
            ExposedDropdownMenuBox(
                expanded = showTypeDropdown,
                onExpandedChange = { showTypeDropdown = it }
            ) {
                // Read-only, so the field only shows adType.label and changes come from the menu
                // items; menuAnchor ties the menu's position and expand toggle to this field.
                OutlinedTextField(
                    value = adType.label,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Tipo di annuncio") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(showTypeDropdown) },
                    modifier = Modifier.fillMaxWidth().menuAnchor()
                )
                // Closing on dismiss keeps showTypeDropdown matching what is on screen.
                ExposedDropdownMenu(
                    expanded = showTypeDropdown,
                    onDismissRequest = { showTypeDropdown = false }
                ) {
                    // Lists every AdType entry in declaration order. Picking one replaces the type
                    // set by presetType or by the profile, and closes the menu.
                    AdType.entries.forEach { type ->
                        DropdownMenuItem(
                            text = { Text(type.label) },
                            onClick = {
                                adType = type
                                showTypeDropdown = false
                            }
                        )
                    }
                }
            }

            // Nome rally — readonly se da evento
            OutlinedTextField(
                value = rallyName,
                onValueChange = { if (!isFromEvent) rallyName = it },
                label = { Text("Rally") },
                placeholder = { Text("Es. Rally del Salento, Euroshow...") },
                enabled = !isFromEvent,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            // Data evento — readonly se da evento
            OutlinedTextField(
                value = rallyDate?.let {
                    // A new formatter is built on each recomposition. The pattern gives a
                    // two-digit day, a two-digit month and a four-digit year, and the millis are
                    // read in the device's default time zone.
                    SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN).format(Date(it))
                } ?: "",
                onValueChange = {},
                label = { Text("Data evento") },
                placeholder = { Text("Seleziona data") },
                readOnly = true,
                enabled = !isFromEvent,
                trailingIcon = {
                    if (!isFromEvent) {
                        // Only this branch can open the dialog, so while the form is tied to an
                        // event the date can't be picked by hand.
                        IconButton(onClick = { showDateDialog = true }) {
                            Icon(Icons.Default.CalendarToday, "Seleziona data")
                        }
                    } else {
                        // A plain icon with no click handler, drawn at 0.38 alpha to match the
                        // disabled field.
                        Icon(
                            Icons.Default.CalendarToday, null,
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )

            // Regione — readonly se da evento
            Dropdown(
                label = "Regione",
                options = REGIONS, selected = region, text = { it },
                onSelect = { if (!isFromEvent) region = it },
            )

            // Descrizione — sempre modificabile
            OutlinedTextField(
                value = description,
                onValueChange = { if (it.length <= Constants.MAX_AD_DESCRIPTION) description = it },
                label = { Text("Descrizione (opzionale)") },
                placeholder = {
                    Text(
                        if (adType == AdType.CERCO_NAVIGATORE)
                            "Descrivi cosa stai cercando: auto, categoria, esperienza..."
                        else
                            "Descrivi la tua disponibilità, l'auto, l'esperienza..."
                    )
                },
                supportingText = { Text("${description.length}/${Constants.MAX_AD_DESCRIPTION}") },
                maxLines = 5,
                modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp)
            )

            // Feedback errore
            if (errorMessage != null) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    ),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Warning, null, tint = MaterialTheme.colorScheme.error,
                            modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        // The !! rests on the null test that opens this block.
                        Text(errorMessage!!, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onErrorContainer)
                    }
                }
            }

            // Bottone pubblica
            Button(
                onClick = {
                    if (rallyName.isBlank()) {
                        // Only the first failing check is reported, so an empty rally name is
                        // refused with its message before the date and the region are checked.
                        errorMessage = "Inserisci il nome del rally"
                        // Returns without touching busy, so the button stays enabled for another
                        // try.
                        return@Button
                    }
                    if (rallyDate == null) {
                        errorMessage = "Seleziona la data dell'evento"
                        return@Button
                    }
                    if (region.isNullOrBlank()) {
                        // isNullOrBlank refuses an empty or blank string as well as the null
                        // starting value.
                        errorMessage = "Seleziona la regione"
                        return@Button
                    }
                    busy = true
                    scope.launch {
                        // Flow of busy: a tap sets it and greys out the button. A failure clears
                        // it and shows the message. A success leaves it true and calls onDone.
                        try {
                            // Suspends until the repository finishes; any exception thrown here
                            // skips onDone and lands in the catch. The two !! rest on the three
                            // checks above. Name and notes are trimmed, and a name made only of
                            // spaces was already refused by isBlank.
                            repository.createAd(
                                Ad(
                                    type            = adType,
                                    eventId         = eventId,      // collegamento all'evento
                                    rallyName       = rallyName.trim(), // nome per display
                                    rallyDate       = rallyDate!!,
                                    region          = region!!,
                                    notes           = description.trim(),
                                    authorId        = uid,
                                    authorName      = userProfile?.displayName ?: "",
                                    authorRole      = userProfile?.role ?: Role.PILOTA,
                                )
                            )
                            // Reached only after createAd has returned normally.
                            onDone()
                        } catch (e: Exception) {
                            // The exception's message is shown as it is; when the message is null,
                            // string templating makes the text read "Errore: null".
                            errorMessage = "Errore: ${e.message}"
                            // Cleared only on failure, which re-enables the button for a retry.
                            busy = false
                        }
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(8.dp)
            ) {
                Icon(Icons.Default.Send, null, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(8.dp))
                // The label follows isFromEvent, like the banner, not eventId, like the title.
                Text(if (isFromEvent) "Pubblica disponibilità" else "Pubblica annuncio",
                    fontSize = 16.sp)
            }

            // Nota privacy
            Text(
                "I dati sensibili (email, telefono) sono visibili solo dopo che entrambi " +
                "gli utenti hanno accettato lo scambio di contatti.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
            )

            // Bottom space so the privacy note does not sit flush with the end of the scroll.
            Spacer(modifier = Modifier.height(16.dp))
        }

        // Kept outside the scrolling Column, so the dialog is not part of the form.
        if (showDateDialog) {
            // Days before today can't be picked.
            val pickerState = rememberDatePickerState(rallyDate, selectableDates = TodaySelectableDates())
            // The picker state is remembered inside this if, so each opening starts from the
            // current rallyDate and a closed dialog keeps nothing. The buttons receive the
            // MutableState holders themselves, so they can write rallyDate and showDateDialog.
            // Each helper returns a composable that is invoked at once, and the content is called
            // with the dialog's column scope as receiver.
            DatePickerDialog(
                onDismissRequest = { showDateDialog = false },
                confirmButton = { ConfirmDateButton(pickerState, rallyDateState, showDateState)() },
                dismissButton = { DismissDatePickerButton(showDateState)() },
            ) { DatePickerContent(pickerState)(this) }
        }
    }
}
