/*
 * Holds the tutorial pages as an ordered list of icon, title and text entries. The list order is
 * the page order: the welcome page comes first, then four pages that each describe one feature of
 * the app.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.EmojiFlags
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Verified
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One tutorial page: an icon vector shown with a title and a body text. All three are read-only,
 * so a page cannot change after it is built.
 */
data class Step(val icon: ImageVector, val title: String, val text: String)

/** Pagine del tutorial: la prima (logo) e poi cosa offre l'app. */
val STEPS: List<Step> = listOf(
    Step(Icons.Filled.EmojiFlags, "Benvenuto in RallyCrew", "Piloti e navigatori si trovano qui, gara dopo gara."),
    Step(Icons.Filled.Flag, "Le gare", "Il calendario dei rally: segui le gare che ti interessano."),
    Step(Icons.Filled.Campaign, "Annunci di disponibilità", "Cerchi un navigatore o un pilota? Pubblica la tua disponibilità per una gara e guarda chi c'è."),
    Step(Icons.AutoMirrored.Filled.Chat, "Chat", "Scrivi a chi ti interessa e mettetevi d'accordo."),
    Step(Icons.Filled.Verified, "Profilo verificato", "Verifica email e telefono: il badge dà fiducia agli altri equipaggi."),
)
