/*
 * Shared Compose building blocks for the app's screens: loading and empty placeholders, the ad
 * card with its type label, confirm and report dialogs, a read-only dropdown and the standard form
 * field. They hold no shared state: each takes its data and callbacks from the caller. Both
 * dialogs call onDismiss right after their confirm action, so callers only need to hide them from
 * onDismiss.
 */
package com.evtato.rallycrew.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.AdType
import com.evtato.rallycrew.data.formatDate

/** Indicatore di caricamento a tutto schermo. */
@Composable
fun Loading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** Messaggio centrato per liste o schermate vuote. */
@Composable
fun EmptyState(text: String) {
    // The 32 dp padding keeps the centred text away from the screen edges when it wraps onto
    // several lines.
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Riga icona + testo delle schede. */
@Composable
fun InfoRow(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The icon has a null description because the text beside it already carries the meaning
        // for screen readers.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Etichetta del tipo di candidatura. */
@Composable
fun TypeBadge(type: AdType) {
    // Only CERCO_NAVIGATORE gets the primary container colour; every other AdType shares the
    // tertiary one.
    val container = if (type == AdType.CERCO_NAVIGATORE) MaterialTheme.colorScheme.primaryContainer
        else MaterialTheme.colorScheme.tertiaryContainer
    // A plain label, not a chip: the tap goes to the card around it.
    Surface(color = container, shape = MaterialTheme.shapes.small) {
        Text(type.label, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), style = MaterialTheme.typography.labelLarge)
    }
}

/** Badge di verifica (identità, o licenza con etichetta e icona proprie). */
@Composable
fun VerifiedBadge(label: String = "Identità verificata", icon: ImageVector = Icons.Filled.Verified) {
    // The empty onClick makes the chip display-only; the defaults give the identity badge, and
    // other badges pass their own label and icon.
    AssistChip(onClick = {}, label = { Text(label) },
        leadingIcon = { Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.tertiary) })
}

/** Scheda di una candidatura nelle liste. */
@Composable
fun AdCard(ad: Ad, onClick: () -> Unit) {
    ElevatedCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            TypeBadge(ad.type)
            Text(ad.rallyName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // formatDate turns the ad's rallyDate into display text. The date row is always shown,
            // while the region row below is skipped when the region is empty or only whitespace.
            InfoRow(Icons.Filled.CalendarMonth, formatDate(ad.rallyDate))
            if (ad.region.isNotBlank()) InfoRow(Icons.Filled.Place, ad.region)
            Text("${ad.authorName} · ${ad.authorRole.label}", style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // A closed ad stays in the list but carries this notice in the error colour.
            if (!ad.open) Text("Annuncio chiuso", color = MaterialTheme.colorScheme.error)
        }
    }
}

/** Dialogo di conferma per le azioni irreversibili. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton({ onConfirm(); onDismiss() }) { Text(confirmLabel) } },
        dismissButton = { TextButton(onDismiss) { Text("Annulla") } },
    )
}

/** Motivi proposti nel dialogo di segnalazione. */
private val REPORT_REASONS = listOf(
    "Spam o pubblicità",
    "Profilo o annuncio falso",
    "Linguaggio offensivo",
    "Altro",
)

/** Dialogo di segnalazione: scelta del motivo, poi invio. */
@Composable
fun ReportDialog(onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // The choice starts at the first reason, so sending without touching the radios reports "Spam
    // o pubblicità". Being remembered, it survives recompositions but starts over each time the
    // dialog enters composition again.
    var reason by remember { mutableStateOf(REPORT_REASONS.first()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Segnala") },
        text = {
            Column {
                for (r in REPORT_REASONS) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Tapping a radio only changes the local choice; nothing is sent until the
                        // confirm button passes it to onConfirm.
                        RadioButton(selected = reason == r, onClick = { reason = r })
                        Text(r)
                    }
                }
            }
        },
        confirmButton = { TextButton({ onConfirm(reason); onDismiss() }) { Text("Invia segnalazione") } },
        dismissButton = { TextButton(onDismiss) { Text("Annulla") } },
    )
}

/** Menu a tendina di sola scelta. */
@Composable
fun <T> Dropdown(label: String, options: List<T>, selected: T?, text: (T) -> String, onSelect: (T) -> Unit) {
    // This local flag alone opens and closes the menu, while the caller owns only the selected
    // value.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // A null selection shows an empty field. With readOnly and a no-op onValueChange, the
        // value changes only through the menu.
        OutlinedTextField(
            value = selected?.let(text) ?: "",
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.menuAnchor().fillMaxWidth(),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            for (o in options) {
                // onSelect runs before the menu closes, so the caller gets the pick and the menu
                // collapses in the same click.
                DropdownMenuItem(text = { Text(text(o)) }, onClick = { onSelect(o); expanded = false })
            }
        }
    }
}

/** Campo di testo dei moduli. */
@Composable
fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardType: KeyboardType = KeyboardType.Text,
    supportingText: String? = null,
    placeholder: String? = null,
    minLines: Int = 1,
) {
    // The field is single-line only when minLines is 1; any larger value lets it grow.
    // supportingText and placeholder are passed as null when their strings are null, so no empty
    // slot is drawn.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        supportingText = supportingText?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = minLines == 1,
        minLines = minLines,
    )
}
