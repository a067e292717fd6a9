/*
 * Shows a profile card that tracks identity verification through an email step and a phone step,
 * with the phone step done through a Telegram bot or an SMS code dialog. The card keeps the loaded
 * VerificationState in one MutableState holder. The top-level refresh fills that holder in a
 * coroutine, trying syncVerifiedBadge first and then verificationState, and calls onChanged when
 * asked to or when completion flips. Button handlers, the SMS dialog and a live flow of the
 * current user's verified phone all feed back into that same refresh. The SMS dialog moves from
 * number entry to code entry once a verification id arrives, normalising the number with e164
 * before sending it.
 */
package com.evtato.rallycrew.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.RallyCrewApp
import com.evtato.rallycrew.data.PhoneVerificationStart
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.data.VerificationState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Verification card for the profile badge. We *observe* the steps: the
 * badge state is refreshed as soon as a verified phone shows up for the
 * current user.
 */
@Composable
fun VerificationCard(onChanged: () -> Unit) {
    val repo = RallyCrewApp.repository
    val scope = rememberCoroutineScope()
    // Kept as a holder so the same MutableState can be handed to refresh and
    // sendEmailVerificationAndRefresh. It starts null, and reads below use == true or != true, so
    // an unloaded state counts as not done.
    val stateHolder = remember { mutableStateOf<VerificationState?>(null) }
    val state by stateHolder
    var showPhoneDialog by remember { mutableStateOf(false) }
    // A holder, so startTelegramVerification receives the MutableState itself rather than its
    // current value. While true, the Telegram step is drawn as done and the card switches to the
    // waiting layout.
    val telegramState = remember { mutableStateOf(false) }
    var telegramPending by telegramState
    // Esito dell'ultimo passo (email inviata, errore) mostrato sotto i pulsanti.
    val infoState = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Null when nobody is signed in; the live phone observation below is only set up for a
    // non-null id.
    val me = repo.currentUserId.collectAsState().value

    // The five-argument call cannot match this local one-argument function, so it resolves to the
    // top-level refresh, binding this composition's scope, callback, holder and repository.
    fun refresh(notify: Boolean = false): Job = refresh(scope, onChanged, stateHolder, repo, notify)
    // Runs once when the card enters composition. The holder is still null here, so a first load
    // with complete = false gives null != false and onChanged still fires; if both repository
    // calls fail, null equals null and it does not.
    LaunchedEffect(Unit) { refresh() }

    // Live observe of our verified phone: when it appears while the phone
    // step is still open, re-check the badge and tell the caller.
    if (me != null) {
        // Keyed on the user id, so the flow is rebuilt when the signed-in user changes instead of
        // reusing another user's observation.
        val tgPhone by remember(me) { repo.observeVerifiedPhone(me) }
            .collectAsState(initial = null)
        // Re-runs on each new emitted value. It acts only when a phone has arrived and the loaded
        // state still says unverified; while the state is null the comparison with false fails and
        // nothing happens.
        LaunchedEffect(tgPhone) {
            if (tgPhone != null && state?.phoneVerified == false) {
                telegramPending = false
                refresh(notify = true)
            }
        }
    }

    // Local copy, because the delegated state property cannot be smart-cast; s is what allows
    // s.emailVerified and s.phoneVerified below.
    val s = state
    val allDone = s?.complete == true
    // Tertiary container once complete, secondary while in progress.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (allDone) MaterialTheme.colorScheme.tertiaryContainer
            else MaterialTheme.colorScheme.secondaryContainer,
        ),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.Verified,
                    contentDescription = null,
                    tint = if (allDone) MaterialTheme.colorScheme.onTertiaryContainer
                    else MaterialTheme.colorScheme.onSecondaryContainer,
                )
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        if (allDone) "Identità verificata" else "Verifica la tua identità",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        "Cellulare registrato sul database dell’organizzazione. " +
                            "Mostra a tutti il badge “Individuo verificato”.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))

            StepRow(
                icon = Icons.Filled.Email,
                title = "Email",
                done = s?.emailVerified == true,
                subtitle = "Conferma l'indirizzo email",
            )
            // Also drawn as done while telegramPending is true, before any refresh confirms it.
            // The subtitle falls back to the prompt when s is null, the phone is null, or
            // phoneVerified is false.
            StepRow(
                icon = Icons.Filled.Phone,
                title = "Telegram",
                done = s?.phoneVerified == true || telegramPending,
                // Once verified, the step shows the verified number.
                subtitle = s?.phone?.takeIf { s.phoneVerified } ?: "Collega il cellulare tramite il bot",
            )

            // Once complete, every action and the info message are hidden, leaving only the title
            // and the two step rows.
            if (!allDone) {
                Spacer(Modifier.height(10.dp))
                // Needs a loaded state, so the email button is absent before the first load or
                // after both fetches fail. The Telegram and SMS buttons still show in that case,
                // because s?.phoneVerified != true holds for null.
                if (s != null && !s.emailVerified) {
                    FilledTonalButton(
                        onClick = { scope.launch { sendEmailVerificationAndRefresh(repo, s, infoState, scope, onChanged, stateHolder) } },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Invia email di verifica") }
                    // Appears once infoState holds any message, including an error or a message
                    // from the Telegram flow, since both flows share infoState. It refreshes with
                    // notify, so the caller hears about it even if nothing changed.
                    if (infoState.value != null) {
                        TextButton(onClick = { refresh(notify = true) }) { Text("Ho verificato") }
                    }
                }
                // Waiting layout: the link button stays available for another attempt next to a
                // progress hint, while the live phone observation above clears the flag.
                if (telegramPending) {
                    FilledTonalButton(
                        onClick = {
                            scope.launch { startTelegramVerification(repo, context, telegramState, infoState) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Filled.Send, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("Collega l'identità Telegram")
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.height(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Ritorna qui: il badge “Individuo verificato” " +
                            "compare da solo sulla prima schermata.",
                            style = MaterialTheme.typography.bodySmall)
                    }
                } else if (s?.phoneVerified != true) {
                    FilledTonalButton(
                        onClick = {
                            // A failure leaves telegramPending false and shows the message, so this
                            // button remains and can be tapped again.
                            scope.launch { startTelegramVerification(repo, context, telegramState, infoState) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Filled.Send, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("Verifica con Telegram (consigliato)")
                    }
                }
                // Shown whether or not a Telegram link is pending, so SMS remains an alternative
                // until the phone is verified.
                if (s?.phoneVerified != true) {
                    OutlinedButton(onClick = { showPhoneDialog = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Verifica con SMS")
                    }
                }
                // Shows the last message written by either the email or the Telegram flow.
                infoState.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }

    // Drawn outside the Card. On success it hides itself first and then refreshes with notify.
    if (showPhoneDialog) {
        PhoneVerificationDialog(
            onVerified = { showPhoneDialog = false; refresh(notify = true) },
            onDismiss = { showPhoneDialog = false },
        )
    }
}

/**
 * Draws one step line: the step icon is swapped for a tertiary-tinted check mark once done,
 * followed by the title and subtitle stacked vertically.
 */
@Composable
private fun StepRow(
    icon: ImageVector,
    title: String,
    done: Boolean,
    subtitle: String,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (done) Icons.Filled.CheckCircle else icon,
            contentDescription = null,
            tint = if (done) MaterialTheme.colorScheme.tertiary
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(title, style = MaterialTheme.typography.labelLarge)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun PhoneVerificationDialog(onVerified: () -> Unit, onDismiss: () -> Unit) {
    val repo = RallyCrewApp.repository
    val activity = LocalContext.current as Activity
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Null selects the number-entry stage. A CodeSent result stores the id and switches the dialog
    // to code entry; nothing in this dialog resets it to null.
    var verificationId by remember { mutableStateOf<String?>(null) }
    // While true, both text fields, both buttons and outside-tap dismissal are disabled, so the
    // user cannot cancel or resend mid-request.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(if (verificationId == null) "Verifica cellulare" else "Inserisci il codice") },
        text = {
            Column {
                if (verificationId == null) {
                    Text(
                        "Inserisci il tuo numero in formato internazionale " +
                            "(es. +390000000000).",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedTextField(
                        value = phone,
                        onValueChange = { phone = it; error = null },
                        label = { Text("Telefono") },
                        singleLine = true,
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    Text(
                        "Codice SMS inviato al numero indicato.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it; error = null },
                        label = { Text("Codice") },
                        singleLine = true,
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            val canConfirm = when {
                busy -> false
                // Checks the raw input rather than the normalised number. For example, "333 1234"
                // trims to 8 characters and enables the button, even though e164 turns it into
                // "+393331234".
                verificationId == null -> phone.trim().length >= 8
                else -> code.trim().length >= 4
            }
            Button(
                enabled = canConfirm,
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        try {
                            if (verificationId == null) {
                                // The when covers CodeSent and AutoVerified; on AutoVerified,
                                // onVerified runs directly and the code stage is never shown.
                                when (val start = repo.startPhoneVerification(activity, phone.e164())) {
                                    // OTP is out; now wait for the code to be
                                    // pasted/auto-filled instead of asking to send.
                                    is PhoneVerificationStart.CodeSent -> verificationId = start.verificationId
                                    // A credential detected automatically completes
                                    // the verification without entering the code.
                                    PhoneVerificationStart.AutoVerified -> onVerified()
                                }
                                // Reached after either result. After AutoVerified the caller has
                                // already hidden the dialog, so this only matters for the CodeSent
                                // case.
                                busy = false
                            } else {
                                repo.confirmPhoneCode(verificationId!!, code.trim())
                                // Reached only if confirmPhoneCode returns without throwing.
                                // VerificationCard's handler then hides the dialog and refreshes
                                // with notify.
                                onVerified()
                            }
                        } catch (e: Exception) {
                            // Any exception from either stage lands here, keeping the current
                            // stage and verificationId so the user can correct the input and
                            // retry; a null message falls back to a generic text.
                            error = e.message ?: "Verifica fallita"
                            busy = false
                        }
                    }
                },
            ) { Text(if (verificationId == null) "Invia codice" else "Verifica") }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) { Text("Annulla") }
        },
    )
}

/**
 * Normalises user input to a plus-prefixed number. For example, "+39 333 1234567" becomes
 * "+393331234567", "0044 20 1234" becomes "+44201234", and "3331234567" becomes "+393331234567".
 */
internal fun String.e164(): String {
    // Only plain spaces are removed; dashes, dots or brackets pass through unchanged.
    val t = trim().replace(" ", "")
    return when {
        t.startsWith("+") -> t
        t.startsWith("00") -> "+" + t.drop(2)
        else -> "+39$t"   // default to Italy when no country code given
    }
}

/**
 * Runs in the given scope and returns its Job. Passing notify = true makes onChanged fire after
 * the reload even when completion did not change.
 */
internal fun refresh(
    scope: CoroutineScope,
    onChanged: () -> Unit,
    state: MutableState<VerificationState?>,
    repo: Repository,
    notify: Boolean = false,
): Job = scope.launch {
    // Captured before the fetch so a flip is detected. For example, false then true fires
    // onChanged with notify false, and so does true then null.
    val before = state.value?.complete
    // Prefer the server-synced badge; fall back to repo.verificationState().
    state.value = runCatching { repo.syncVerifiedBadge() }
        .getOrElse { runCatching { repo.verificationState() }.getOrNull() }
    // A double failure leaves null in the holder, dropping any previously shown state, and counts
    // as a change when the state was loaded before.
    if (notify || before != state.value?.complete) onChanged()
}
