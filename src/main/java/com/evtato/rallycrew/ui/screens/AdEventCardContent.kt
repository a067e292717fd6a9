/*
 * Fills a column with a linked rally event: first its banner, then one padded label that joins the
 * event name and dates with a middle dot.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.data.RallyEvent

/**
 * Since invoke extends ColumnScope, callers enter it with with(instance) inside a Column.
 */
internal class AdEventCardContent(
    private val event: RallyEvent,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        EventBanner(event)
        Text(
            text = "${event.name} · ${event.dates}",
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(12.dp),
        )
    }
}
