/*
 * Renders a profile-tab card with a title, a short note and two full-width buttons, one for a
 * store review and one for sending an idea. The composable holds no state of its own: it passes
 * the Context on to openStoreReview and only writes to the feedback flag its caller supplies.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Contenuto della scheda per recensioni e suggerimenti. */
@Composable
fun FeedbackColumn(context: Context, feedback: MutableState<Boolean>) {
    // Each child sits 8dp from the next, inside 16dp of padding on every side.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Aiutaci a migliorare RallyCrew",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "Hai un'idea o hai trovato un problema? Scrivici. E se l'app ti piace, una recensione ci aiuta a farla conoscere.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Button(onClick = { openStoreReview(context) }, modifier = Modifier.fillMaxWidth()) { Text("Lascia una recensione") }
        // This sets the flag to true and never sets it back to false, so whoever owns feedback
        // must clear it.
        OutlinedButton(
            onClick = { feedback.value = true },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Scrivici un'idea") }
    }
}
