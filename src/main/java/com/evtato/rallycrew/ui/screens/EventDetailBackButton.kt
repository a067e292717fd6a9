/*
 * Back arrow for the event detail screen, passing taps straight to the caller's onBack lambda.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Pulsante «indietro» del dettaglio evento.
 */
internal class EventDetailBackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            // Tinted with the theme's onSurface color; the text is the content description read by
            // accessibility services.
            Icon(
                Icons.Default.ArrowBack, "Indietro",
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
