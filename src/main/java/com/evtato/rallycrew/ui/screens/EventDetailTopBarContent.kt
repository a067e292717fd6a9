/*
 * Builds the event detail TopAppBar with a fixed title, a back control driven by onBack, and an
 * action row that receives every other parameter unchanged.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.RallyEvent
import kotlinx.coroutines.CoroutineScope

@Composable
fun EventDetailTopBarContent(
    onBack: () -> Unit, isAdmin: Boolean, onEdit: () -> Unit,
    eventState: State<RallyEvent?>, scope: CoroutineScope, context: Context,
    adsState: State<List<Ad>>, confirmDelete: MutableState<Boolean>
) {
    TopAppBar(
        title = { EventDetailTitle() },
        navigationIcon = { EventDetailBackButton(onBack)() },
        actions = {
            EventDetailTopBarActions(isAdmin, onEdit, eventState, scope, context, adsState, confirmDelete)
        }
    )
}
