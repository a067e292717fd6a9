/*
 * Picks the text of the block toggle from the profile's current blocked flag.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.evtato.rallycrew.data.UserProfile

@Composable
internal fun RowScope.BlockToggleLabel(profile: UserProfile) {
    // Shows the opposite action: a blocked profile offers unblocking, any other offers blocking.
    Text(if (profile.blocked) "Sblocca utente" else "Blocca utente")
}
