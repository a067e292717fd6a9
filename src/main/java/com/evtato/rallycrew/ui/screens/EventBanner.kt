/*
 * Draws a 120 dp banner for an event on the primary-container colour. When logoUrl is set it shows
 * the event's logo, scaled to fit inside 12 dp of padding; otherwise it shows a bold text label
 * chosen by isHistoric.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evtato.rallycrew.data.RallyEvent

/** Fascia della gara: il logo se c'è, altrimenti il tipo di rally (come sulla card condivisa). */
@Composable
fun EventBanner(e: RallyEvent) {
    Box(
        Modifier.fillMaxWidth().height(120.dp).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // A blank logoUrl, including one that is only whitespace, falls back to the text label.
        // Coil loads the image asynchronously, so the coloured box shows until the image arrives.
        if (e.logoUrl.isNotBlank()) {
            AsyncImage(e.logoUrl, contentDescription = e.name, modifier = Modifier.fillMaxSize().padding(12.dp), contentScale = ContentScale.Fit)
        } else {
            Text(if (e.isHistoric) "RALLY STORICO" else "RALLY", style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}
