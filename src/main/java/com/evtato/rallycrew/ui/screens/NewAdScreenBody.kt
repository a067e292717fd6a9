/*
 * Renders the form for publishing an ad inside the padding a scaffold hands in. The form holds the
 * ad type, an optional event card, the rally name, date and region (hidden when locked), free-text
 * notes, an error line and a save button. Every form value lives in a MutableState passed in from
 * outside, so the body only reads and writes those objects. The submit lambda built by makeSubmit
 * reads the same states when it runs in the given scope. Busy is set before the launch and cleared
 * in the submit's finally block, so the button stays disabled while a save runs.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.AdType
import com.evtato.rallycrew.data.REGIONS
import com.evtato.rallycrew.data.RallyEvent
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.data.UserProfile
import com.evtato.rallycrew.ui.Dropdown
import com.evtato.rallycrew.ui.Field
import com.evtato.rallycrew.ui.Loading
import com.evtato.rallycrew.util.Constants

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the screen's content lambda as a class, so a scaffold can call it with its inner
 * padding; all state it touches is created and held by whoever constructs it.
 */
private class NewAdScreenBody(
    private val meState: MutableState<UserProfile?>,
    private val locked: Boolean,
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val uid: String,
    private val eventId: String?,
    private val onDone: () -> Unit,
    private val typeState: MutableState<AdType>,
    private val eventState: MutableState<RallyEvent?>,
    private val rallyState: MutableState<String>,
    private val showPickerState: MutableState<Boolean>,
    private val dateState: MutableState<Long?>,
    private val regionState: MutableState<String?>,
    private val notesState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable override fun invoke(pad: PaddingValues) {
        val typeStateLocal = typeState
        val eventStateLocal = eventState
        val rallyStateLocal = rallyState
        val showPickerStateLocal = showPickerState
        val dateStateLocal = dateState
        val regionStateLocal = regionState
        val notesStateLocal = notesState
        val errorStateLocal = errorState
        val busyStateLocal = busyState
        val meStateLocal = meState
        // Until the profile is loaded, only the loading indicator is drawn and both the form and
        // the picker dialog are skipped, because the submit needs the author's name and role.
        val me = meStateLocal.value ?: run {
            Loading()
            return
        }

        // The outer padding and imePadding come before verticalScroll, so the scroll area sits
        // clear of the bars and keyboard, while the 16.dp padding after it scrolls with the
        // content.
        Column(modifier = Modifier.fillMaxSize().padding(pad).imePadding().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                typeSegments(typeStateLocal)
            }
            // The event card appears only when an event has been resolved into eventState.
            eventStateLocal.value?.let { event ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    with(AdEventCardContent(event)) { invoke() }
                }
            }
            /* Name, date and region can only be edited when the form is not locked. */
            if (!locked) {
                // The name is cut to 80 characters on every edit; the remembered lambda writes
                // through the state object, so it needs no remember keys.
                Field(rallyStateLocal.value, remember { { v: String -> rallyStateLocal.value = v.take(80) } }, "Nome del rally *")
            }
            if (!locked) {
                OutlinedButton(onClick = remember { { showPickerStateLocal.value = true } }, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                    DateButtonContent(dateStateLocal)(this)
                }
            }
            if (!locked) {
                // The region strings are used as their own labels, hence the identity mapper.
                Dropdown("Regione della gara *", REGIONS, regionStateLocal.value, remember { { it: String -> it } }, remember { { v: String -> regionStateLocal.value = v } })
            }
            // Notes are cut to Constants.MAX_AD_DESCRIPTION, and the placeholder shows the live
            // count; for example, 12 typed characters show as 12 over that maximum.
            Field(notesStateLocal.value, remember { { v: String -> notesStateLocal.value = v.take(Constants.MAX_AD_DESCRIPTION) } }, "Dettagli", minLines = 4, placeholder = "Vettura, ricognizioni, spese coperte, esperienza richiesta… (${notesStateLocal.value.length}/${Constants.MAX_AD_DESCRIPTION})")
            errorStateLocal.value?.let { err -> Text(err, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = remember(scope, repo, uid, me, eventId, onDone) {
                    {
                        // Setting busy before the launch makes the enabled check below fail at
                        // once, and the old error is cleared so a retry starts clean.
                        busyStateLocal.value = true
                        errorStateLocal.value = null
                        // makeSubmit only builds the suspend lambda; the trailing call runs it
                        // inside the coroutine. Captured plain values come from the remember keys
                        // above, while the states are read at run time.
                        scope.launch { makeSubmit(repo, uid, me, eventId, onDone, typeStateLocal, rallyStateLocal, dateStateLocal, regionStateLocal, notesStateLocal, meStateLocal, errorStateLocal, busyStateLocal)() }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled =
                    !rallyStateLocal.value.isBlank() && dateStateLocal.value != null &&
                        regionStateLocal.value != null && !busyStateLocal.value,
            ) { saveButtonContent(eventId) }
        }
        // The dialog is drawn outside the Column and only while showPicker is true, so closing it
        // means setting that flag to false.
        if (showPickerStateLocal.value) {
            // The picker opens on the currently chosen date. Which days can be picked is limited
            // by TodaySelectableDates.
            val pickerState =
                rememberDatePickerState(initialSelectedDateMillis = dateStateLocal.value, selectableDates = TodaySelectableDates())
            // Dismissing by tapping outside and pressing Annulla both only close the dialog,
            // leaving the chosen date unchanged.
            DatePickerDialog(
                onDismissRequest = remember { { showPickerStateLocal.value = false } },
                confirmButton = {
                    ConfirmDateButton(pickerState, dateStateLocal, showPickerStateLocal)()
                },
                dismissButton = { TextButton(onClick = remember { { showPickerStateLocal.value = false } }) { Text("Annulla") } },
            ) { DatePicker(state = pickerState) }
        }
    }
}

/** One segment per ad type; the selected one is the form's type. */
@Composable
private fun SingleChoiceSegmentedButtonRowScope.typeSegments(type: MutableState<AdType>) {
    // itemShape(i, count) gives the first and last segments their rounded outer ends; for three
    // types, index 0 is rounded on the left and index 2 on the right.
    AdType.entries.forEachIndexed { i, t ->
        SegmentedButton(selected = type.value == t, onClick = { type.value = t },
            shape = SegmentedButtonDefaults.itemShape(i, AdType.entries.size)) { Text(t.label) }
    }
}

/**
 * With no event id, or a blank one, the button reads as publishing an ad; with an event id it
 * reads as publishing availability.
 */
@Composable
private fun saveButtonContent(eventId: String?) =
    Text(if (eventId.isNullOrBlank()) "Pubblica annuncio" else "Pubblica disponibilità")

/**
 * The submit action: builds the ad from the form and the author's profile, saves it and leaves
 * the screen. A failure shows its message and frees the button again.
 */
private fun makeSubmit(
    repo: Repository, uid: String, me: UserProfile, eventId: String?, onDone: () -> Unit,
    type: MutableState<AdType>, rally: MutableState<String>, date: MutableState<Long?>,
    region: MutableState<String?>, notes: MutableState<String>, meState: MutableState<UserProfile?>,
    error: MutableState<String?>, busy: MutableState<Boolean>,
): suspend () -> Unit = {
    try {
        // A null date or region would become 0L or an empty string, though the button only enables
        // once both are set; name and notes are trimmed before saving.
        repo.createAd(Ad(authorId = uid, authorName = me.displayName, authorRole = me.role, type = type.value,
            rallyName = rally.value.trim(), rallyDate = date.value ?: 0L, region = region.value.orEmpty(),
            notes = notes.value.trim(), eventId = eventId.orEmpty()))
        // onDone runs only after createAd returns without throwing.
        onDone()
    } catch (e: Exception) {
        // An exception without a message falls back to a generic failure text.
        error.value = e.message ?: "Pubblicazione non riuscita."
    } finally {
        // The finally block clears busy after both success and failure, which re-enables the
        // button for another try.
        busy.value = false
    }
}
