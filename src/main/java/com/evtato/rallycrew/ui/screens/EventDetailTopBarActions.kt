/*
 * Supplies the action icons for the event detail top bar. Share appears once the event has loaded
 * and runs eventDetailShareClick in the given coroutine scope. Edit and delete appear only for
 * admins. Delete removes nothing here: it only sets confirmDelete to true, leaving the
 * confirmation to whoever reads that state.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.RallyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun RowScope.EventDetailTopBarActions(isAdmin: Boolean, onEdit: () -> Unit, eventState: State<RallyEvent?>, scope: CoroutineScope, context: Context, adsState: State<List<Ad>>, confirmDelete: MutableState<Boolean>) {
    // Share shows only once the event has loaded (eventState non-null).
    eventState.value?.let { e ->
        val onShare: () -> Unit = remember(scope, e, context, adsState) { { scope.launch { eventDetailShareClick(context, e, adsState) } } }
        IconButton(onClick = onShare) { ShareIcon() }
    }
    if (isAdmin) {
        IconButton(onClick = onEdit) { EditIcon() }
        // The lambda is remembered with no keys, so it keeps writing to the confirmDelete instance
        // from the first composition.
        val onDelete: () -> Unit = remember { { confirmDelete.value = true } }
        IconButton(onClick = onDelete) { DeleteIcon() }
    }
}
