/*
 * Renders an event's header block in a lazy list: the name, dates and place, a cancellation
 * notice, the surface and series, a follow toggle and a link to the website. Every row after the
 * place appears only when its flag is set or its text is non-blank. The toggle's current state
 * comes from the following value passed in. A change launches followEventAction on the given scope
 * with the repository, the eventId and the context.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.data.RallyEvent
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.ui.InfoRow
import com.evtato.rallycrew.util.openUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The event supplies everything displayed, while eventId is the value the follow action is sent
 * with.
 */
internal class EventInfoItem(private val event: RallyEvent, private val following: Boolean, private val scope: CoroutineScope, private val repository: Repository, private val eventId: String, private val context: Context) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(event.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            InfoRow(Icons.Filled.CalendarMonth, event.dates)
            // Keeps only the non-blank parts and joins them with a middle dot. Location "A" and
            // region "B" give "A · B", a blank region leaves "A", and two blank parts give an
            // empty row.
            InfoRow(Icons.Filled.Place, listOf(event.location, event.region).filter { it.isNotBlank() }.joinToString(" · "))
            if (event.cancelled) Text("Gara annullata", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
            if (event.surface.isNotBlank()) InfoRow(Icons.Filled.Terrain, event.surface)
            if (event.series.isNotBlank()) InfoRow(Icons.Filled.EmojiEvents, event.series)
            // The remembered callback starts followEventAction in a coroutine on scope, so the
            // click returns at once. The trailing Unit makes the lambda's type (Boolean) -> Unit
            // instead of returning the Job from launch. The callback is rebuilt only when one of
            // its four keys changes.
            val onFollow = remember(scope, repository, eventId, context) {
                { followed: Boolean -> scope.launch { followEventAction(repository, eventId, followed, context) }; Unit }
            }
            FollowButton(following, onFollow)
            // Zero content padding removes the button's usual inset around the text, and the click
            // lambda is keyed on context and event.
            if (event.website.isNotBlank()) TextButton(onClick = remember(context, event) { { openUrl(context, event.website) } }, contentPadding = PaddingValues(0.dp)) { Text("Vai al sito ufficiale ↗") }
        }
    }
}
