/*
 * Renders the event's banner in a lazy list item by passing it to EventBanner.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.evtato.rallycrew.data.RallyEvent

@Composable
fun LazyItemScope.EventDetailBanner(e: RallyEvent) {
    EventBanner(e)
}
