/*
 * Shows the detail view of one ad as a composable function object that the caller invokes with its
 * scaffold padding. The caller owns the three MutableState holders, and this body only reads them,
 * so it recomposes whenever the caller sets the ad, the missing flag or the author profile. The
 * missing flag is checked first, then a null ad shows a loading placeholder, and only a loaded ad
 * gets the scrollable content. Navigation and chat go back through the callbacks, and the
 * repository is used only to observe the event linked to the ad.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.data.UserProfile
import com.evtato.rallycrew.data.formatDate
import com.evtato.rallycrew.ui.EmptyState
import com.evtato.rallycrew.ui.InfoRow
import com.evtato.rallycrew.ui.Loading
import com.evtato.rallycrew.ui.TypeBadge
import kotlinx.coroutines.flow.catch

/**
 * Because it implements the composable function type, an instance can be passed directly wherever
 * composable content taking PaddingValues is expected.
 */
internal class AdDetailScreenBody(
    private val adState: MutableState<Ad?>,
    private val missingState: MutableState<Boolean>,
    private val myUid: String,
    private val onChat: (String, String) -> Unit,
    private val onOpenProfile: (String) -> Unit,
    private val repo: Repository,
    private val onOpenEvent: (String) -> Unit,
    private val authorState: MutableState<UserProfile?>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(pad: PaddingValues) {
        // The ad is read once into a local so the smart cast to non-null holds in the else branch.
        // A second read of adState.value could not be smart cast.
        val ad = adState.value
        when {
            // This is checked before the null ad, so the empty state wins even if an older ad
            // value is still held.
            missingState.value -> EmptyState("Questo annuncio non è più disponibile.")
            ad == null -> Loading()
            else -> Column(
                modifier = Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A blank eventId means the ad has no linked event, so no flow is collected and no
                // card is drawn.
                if (ad.eventId.isNotBlank()) {
                    // Errors from the event stream are swallowed; the card simply isn't shown.
                    val ev by remember(ad.eventId) {
                        repo.observeEvent(ad.eventId).catch { }
                    }.collectAsState(initial = null)
                    // The value is copied to a plain val because a delegated property cannot be
                    // smart cast for the null check below.
                    val event = ev
                    if (event != null) {
                        Card(onClick = { onOpenEvent(event.id) }, modifier = Modifier.fillMaxWidth()) {
                            Row(
                                modifier = Modifier.padding(12.dp).fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                EventImage(event.logoUrl, size = 60.dp, corner = 8.dp)
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("Dall'evento", style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                                    Text(event.name, fontWeight = FontWeight.Bold,
                                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    Text("${event.dates} · ${event.region}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
                            }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.Top) {
                    TypeBadge(ad.type)
                }
                // A closed ad still shows all its details and contact options; only this warning
                // is added.
                if (!ad.open) {
                    Text("Annuncio chiuso", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                }
                Text(ad.rallyName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                InfoRow(Icons.Default.CalendarMonth, formatDate(ad.rallyDate))
                InfoRow(Icons.Default.Place, ad.region)
                if (ad.notes.isNotBlank()) {
                    Text(ad.notes, style = MaterialTheme.typography.bodyLarge)
                }
                Text("Pubblicato da", style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 12.dp))
                val author = authorState.value
                if (author != null) {
                    ProfileHeader(author)
                    // The contact buttons are hidden on the user's own ad, but the profile button
                    // below is still offered.
                    if (ad.authorId != myUid) {
                        // This builds the rally name followed by the formatted date in
                        // parentheses, used as the label for ContactButtons.
                        val rally = ad.rallyName + " (${formatDate(ad.rallyDate)})"
                        ContactButtons(author, rally) {
                            // The chat callback receives the author id and a prefilled greeting
                            // that names the ad type label, the rally and the formatted date.
                            onChat(ad.authorId, "Ciao! Ti scrivo per il tuo annuncio \"" +
                                "${ad.type.label}\" al ${ad.rallyName} (${formatDate(ad.rallyDate)}).")
                        }
                    }
                    OutlinedButton(onClick = { onOpenProfile(ad.authorId) }, modifier = Modifier.fillMaxWidth()) {
                        Text("Apri profilo completo")
                    }
                } else {
                    // While the author profile is null, only the name stored on the ad is shown,
                    // with no contact or profile actions.
                    Text(ad.authorName)
                }
                Text(
                    "RallyCrew mette in contatto gli utenti ma non gestisce accordi o pagamenti tra loro.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}

/** Logo dell'evento con angoli arrotondati; senza logo resta il riquadro di sfondo. */
@Composable
private fun EventImage(url: String, size: Dp, corner: Dp) {
    // A blank url becomes a null model, so no load is attempted for an empty string. Clip comes
    // before background, so the background box is rounded as well.
    AsyncImage(model = url.ifBlank { null }, contentDescription = null, contentScale = ContentScale.Crop,
        modifier = Modifier.size(size).clip(RoundedCornerShape(corner)).background(MaterialTheme.colorScheme.surfaceVariant))
}
