/*
 * Lets the user create or edit their own profile and save it through the app repository. A first
 * effect loads the stored profile, or builds a new one from the signed-in account's name and
 * email, and then sets `loaded`. Setting `loaded` starts a second effect that refreshes any linked
 * eWRC profiles in the background. The edited profile lives in `p`, while the races text and the
 * licence choice are kept apart and merged into the profile only by `saveProfile`. While
 * `showImport` holds a kind, the eWRC import screen replaces the form, and its result is written
 * back into `p`.
 */
package com.evtato.rallycrew.ui.screens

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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.RallyCrewApp
import com.evtato.rallycrew.data.ACI_LICENSES
import com.evtato.rallycrew.data.EwrcKind
import com.evtato.rallycrew.data.EwrcLink
import com.evtato.rallycrew.data.LICENSE_OTHER
import com.evtato.rallycrew.data.REGIONS
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.data.Role
import com.evtato.rallycrew.data.UserProfile
import com.evtato.rallycrew.ui.Dropdown
import com.evtato.rallycrew.ui.Field
import com.evtato.rallycrew.ui.Loading
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProfileScreen(uid: String, firstTime: Boolean, onDone: () -> Unit, onBack: (() -> Unit)?) {
    val repo = RallyCrewApp.repository
    val scope = rememberCoroutineScope()

    var loaded by remember { mutableStateOf(false) }
    // Starts as an empty profile for this uid so the first frames have a value, and the load
    // effect replaces it.
    var p by remember { mutableStateOf(UserProfile(uid = uid)) }
    // Kept as text so the field can be empty or half typed; it becomes a number only when saving.
    var racesText by remember { mutableStateOf("") }
    // True from the tap on Save until `saveProfile` reports back through `onBusy`, and the Save
    // button stays disabled meanwhile.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Null means no licence is chosen, and `saveProfile` then stores an empty licence type.
    var licenseChoice by remember { mutableStateOf<String?>(null) }   // voce dal menu
    var licenseOther by remember { mutableStateOf("") }               // se "Altro"

    // A non-null kind shows the import screen for that role in place of the whole form.
    var showImport by remember { mutableStateOf<EwrcKind?>(null) }    // pagina di caricamento
    var importNote by remember { mutableStateOf<String?>(null) }
    var ewrcStatus by remember { mutableStateOf<String?>(null) }      // esito del recupero da eWRC

    /** Totale delle gare: somma dei profili eWRC collegati. */
    fun applyEwrcTotals(pp: UserProfile) {
        // Adds the starts of the linked profiles only, so driver 40 and codriver 12 give "52". A
        // total of zero leaves `racesText` alone, which keeps a typed or stored count.
        val total = listOf(pp.ewrcDriver, pp.ewrcCodriver)
            .filter { it.isSet }.sumOf { it.starts }
        if (total > 0) racesText = total.toString()
    }

    val context = LocalContext.current

    /** Rilegge i profili collegati e aggiorna le gare. */
    fun refreshEwrc(): Job = scope.launch {
        // Only kinds with a set link are refreshed, and nothing is fetched in demo mode or when no
        // link is set.
        val kinds = EwrcKind.entries.filter { p.ewrc(it).isSet }
        if (kinds.isEmpty() || repo.isDemo) return@launch
        var updated = 0
        ewrcStatus = "Aggiorno i dati da eWRC…"
        kinds.forEach { kind ->
            val link = p.ewrc(kind)
            // A null result or zero starts counts as a failed fetch and leaves the stored link as
            // it was.
            val data = readEwrcInBackground(context, link.url)
            if (data != null && data.starts > 0) {
                // A missing fetched year keeps the stored one, so stored 2015 with fetched 0 stays
                // 2015.
                val first = data.firstYear.takeIf { it > 0 } ?: link.firstYear
                val fresh = EwrcLink(link.url, data.starts, first)
                // Each pass copies the latest `p`, so a driver update is not lost when the
                // codriver update follows.
                p = if (kind == EwrcKind.PILOTA) p.copy(ewrcDriver = fresh) else p.copy(ewrcCodriver = fresh)
                updated++
            }
        }
        // With a positive total, this replaces whatever is in the races field at this moment,
        // typed edits included.
        applyEwrcTotals(p)
        // Counts as success if at least one link was refreshed, even when another failed.
        ewrcStatus = if (updated > 0) "Dati aggiornati da eWRC."
                     else "eWRC non raggiungibile ora: uso gli ultimi dati salvati."
    }

    // Carica il profilo, con la chiave sull'utente.
    LaunchedEffect(uid) {
        // A failed read is treated like no stored profile, and a new profile is built from the
        // account data.
        val existing = runCatching { repo.getProfile(uid) }.getOrNull()
        p = existing ?: UserProfile(
            uid = uid,
            displayName = repo.currentDisplayName.orEmpty(),
            email = repo.currentEmail.orEmpty(),
        )
        // A known ACI value is selected directly. Any other non-blank text selects "Other" and
        // fills the free-text field.
        if (p.licenseType.isNotBlank()) {
            if (p.licenseType in ACI_LICENSES) licenseChoice = p.licenseType
            else { licenseChoice = LICENSE_OTHER; licenseOther = p.licenseType }
        }
        // Only a stored profile sets the field, and a count of zero shows as empty.
        existing?.let { racesText = if (it.racesCount > 0) it.racesCount.toString() else "" }
        // Flipping this shows the form and triggers the eWRC refresh effect.
        loaded = true
    }

    // Dati freschi da eWRC: senza connessione si tengono quelli già salvati.
    LaunchedEffect(loaded) {
        // The effect also runs once with `false` on entry, and this guard skips that run.
        if (loaded) {
            applyEwrcTotals(p)
            // The returned Job is not awaited, so the form stays usable while the fetch runs.
            refreshEwrc()
        }
    }

    // Every `remember` call comes before this return, so the form state survives while the import
    // screen is shown.
    showImport?.let { kind ->
        EwrcImportScreen(
            searchName = p.displayName,
            wanted = kind,
            onResult = { data ->
                val link = EwrcLink(data.url, data.starts, data.firstYear)
                p = if (data.kind == EwrcKind.PILOTA) p.copy(ewrcDriver = link)
                    else p.copy(ewrcCodriver = link)
                applyEwrcTotals(p)
                val suffix = if (data.starts > 0) ": ${data.starts} gare. Controlla il numero qui sotto." else "."
                importNote = "Profilo da ${data.kind.label} collegato$suffix"
                showImport = null
            },
            onClose = { showImport = null },
        )
        // Returning early stops the composition here, so the Scaffold and form below are not
        // drawn.
        return
    }

    // The title follows `firstTime`, and so does the back arrow through `onBack`.
    Scaffold(topBar = {
        TopAppBar(
            title = {
                Text(
                    if (firstTime) "Crea il tuo profilo" else "Modifica il profilo",
                    fontWeight = FontWeight.Bold,
                )
            },
            navigationIcon = { TopBarNavigation(onBack) },
        )
    }) { pad ->
        if (!loaded) { Loading(); return@Scaffold }

        // Scaffold padding comes first and then IME padding, so the scrolling column stays above
        // the keyboard; the inner 16dp scrolls with the content.
        Column(
            Modifier.fillMaxSize().padding(pad).imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (firstTime) {
                Text(
                    "Gli altri equipaggi vedranno queste informazioni quando consultano i tuoi annunci.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Field(p.displayName, { p = p.copy(displayName = it) }, "Nome e cognome *")

            Text("Ruolo *", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (role in Role.entries) {
                    FilterChip(
                        selected = p.role == role,
                        onClick = { p = p.copy(role = role) },
                        label = { RoleLabel(role) },
                    )
                }
            }

            // A blank region maps to null, so the dropdown shows nothing selected.
            Dropdown("Regione *", REGIONS, p.region.takeIf { it.isNotBlank() }, { it }) { p = p.copy(region = it) }

            // ── Verifica rapida → eWRC ─────────────────────────────────────
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Verifica rapida", style = MaterialTheme.typography.titleSmall)
                    Text(
                        "Copia l'indirizzo del profilo eWRC di pilota e navigatore e usalo come promemoria " +
                            "quando scrivi a ACI Sport in privato: gare, regioni e comportamento ne escono subito.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The trailing " *" shows that a driver profile is already linked.
                    Button(
                        onClick = { showImport = EwrcKind.PILOTA },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Profilo eWRC del pilota" + if (p.ewrcDriver.isSet) " *" else "") }
                    Button(
                        onClick = { showImport = EwrcKind.NAVIGATORE },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Profilo eWRC del navigatore" + if (p.ewrcCodriver.isSet) " *" else "") }

                    importNote?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
                }
            }
            ewrcStatus?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }

            // Keeps only links that are set and have starts, for the hint under the races field.
            val linked = listOf(p.ewrcDriver, p.ewrcCodriver).filter { it.isSet && it.starts > 0 }
            // With both roles counted, the hint shows the split, for example "40 da pilota + 12 da
            // navigatore"; with one it shows just the source.
            val totalHint = when {
                p.ewrcDriver.starts > 0 && p.ewrcCodriver.starts > 0 ->
                    "${p.ewrcDriver.starts} da pilota + ${p.ewrcCodriver.starts} da navigatore"
                linked.isNotEmpty() -> "Da eWRC"
                else -> null
            }
            Field(
                racesText,
                { racesText = it.filter(Char::isDigit).take(4) },
                "Gare disputate",
                keyboardType = KeyboardType.Number,
                modifier = Modifier.fillMaxWidth(),
                supportingText = totalHint,
            )

            // Licenza ACI Sport.
            Dropdown(
                label = "Licenza ACI Sport",
                options = ACI_LICENSES + LICENSE_OTHER,
                selected = licenseChoice,
                text = { it },
                onSelect = { licenseChoice = it },
            )
            // The free-text field appears only for "Other", and its text is capped at 60
            // characters.
            if (licenseChoice == LICENSE_OTHER) {
                Field(licenseOther, { licenseOther = it.take(60) }, "Specifica la licenza",
                    supportingText = "Es. licenza di un'altra federazione")
            }
            Text(
                "Per i rally valgono le licenze C e D Circuit/Road. Non serve il numero: " +
                    "il badge \"Licenza verificata\" lo assegnano gli amministratori.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // The bio is cut at 600 characters, and the counter shows the current length against
            // that cap.
            Field(
                p.bio, { p = p.copy(bio = it.take(600)) }, "Presentati",
                supportingText = "${p.bio.length}/600",
                minLines = 3,
            )

            // ── Contatti: la chat resta il canale principale ───────────────
            Text("Contatti (facoltativi)", style = MaterialTheme.typography.titleSmall)
            Text(
                "Gli altri utenti possono sempre scriverti nella chat dell'app, senza vedere i tuoi dati. " +
                    "Se vuoi, puoi mostrare anche cellulare o email.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // Only digits, '+' and spaces are kept in the phone number.
            Field(
                p.phone,
                { p = p.copy(phone = it.filter { c -> c.isDigit() || c == '+' || c == ' ' }) },
                "Cellulare (WhatsApp)",
                keyboardType = KeyboardType.Phone,
            )
            // Si abilita solo se c'è un numero.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Mostra il cellulare agli utenti registrati",
                    modifier = Modifier.weight(1f),
                )
                // The switch can be toggled only while a phone number is entered.
                Switch(
                    checked = p.showPhone,
                    enabled = p.phone.isNotBlank(),
                    onCheckedChange = { p = p.copy(showPhone = it) },
                )
            }

            // Whitespace is trimmed on every edit, so the field can never hold leading or trailing
            // spaces.
            Field(p.email, { p = p.copy(email = it.trim()) }, "Email di contatto", keyboardType = KeyboardType.Email)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Mostra l'email agli utenti registrati", Modifier.weight(1f))
                Switch(checked = p.showEmail, onCheckedChange = { p = p.copy(showEmail = it) })
            }

            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // Repeats the first check in `saveProfile`, so Save is enabled only when name and
            // region are filled.
            val canSave = p.displayName.isNotBlank() && p.region.isNotBlank()
            if (!canSave) {
                Text(
                    "Compila i campi con *.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Button(
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        // Passes the current values, and the two lambdas write the error text and
                        // the busy flag back into screen state.
                        saveProfile(repo, onDone, p, racesText, licenseChoice, licenseOther, { error = it }, { busy = it })
                    }
                },
                enabled = canSave && !busy,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text("Salva") }
        }
    }
}

@Composable
private fun RoleLabel(role: Role) {
    Text(role.label)
}

/** Freccia indietro solo quando c'è dove tornare (non alla prima creazione del profilo). */
@Composable
private fun TopBarNavigation(onBack: (() -> Unit)?) {
    // With no callback, as on first creation, the bar shows no back arrow.
    if (onBack != null) BackNavigationIcon(onBack)
}

/**
 * Controlla il modulo (nome e regione obbligatori, gare un numero, licenza dal menu o "Altro"
 * con il testo) e salva il profilo; poi onDone. Gli errori tornano con onError.
 */
private suspend fun saveProfile(
    repo: Repository,
    onDone: () -> Unit,
    p: UserProfile,
    racesText: String,
    licenseChoice: String?,
    licenseOther: String,
    onError: (String) -> Unit,
    onBusy: (Boolean) -> Unit,
) {
    // An empty races field counts as zero.
    val races = racesText.trim().ifEmpty { "0" }.toIntOrNull()
    // "Other" uses the trimmed free text, a menu choice is used as is, and no choice gives an
    // empty string.
    val license = if (licenseChoice == LICENSE_OTHER) licenseOther.trim() else licenseChoice.orEmpty()
    // The checks run in order and only the first failing one is reported.
    val problem = when {
        p.displayName.isBlank() || p.region.isBlank() -> "Compila i campi con *."
        races == null -> "Il numero di gare non è valido."
        // Rejects a menu value that is neither "Other" nor one of the ACI licences.
        licenseChoice != null && licenseChoice != LICENSE_OTHER && licenseChoice !in ACI_LICENSES -> "Scegli una licenza dall'elenco."
        // Choosing "Other" with blank or only-space text is rejected.
        licenseChoice == LICENSE_OTHER && license.isBlank() -> "Specifica la licenza."
        else -> null
    }
    if (problem != null) {
        onError(problem)
    } else {
        try {
            // `races` is not null here, because a null value sets `problem` above.
            repo.saveProfile(p.copy(racesCount = races!!, licenseType = license))
            onDone()
        } catch (e: Exception) {
            // A failed save shows the exception message, or a fixed text when there is none.
            onError(e.message ?: "Salvataggio non riuscito")
        }
    }
    // Runs on every path, so the Save button is re-enabled after success, a validation error or a
    // failure.
    onBusy(false)
}
