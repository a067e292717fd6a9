package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ad context menu: other users get a report option; the author or an admin get an update action and delete (two-step confirm). */
internal class AdDropdownMenuContent(
    private val ad: Ad,
    private val myUid: String,
    private val isAdmin: Boolean,
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val menuState: MutableState<Boolean>,
    private val adState: MutableState<Ad?>,
    private val confirmDeleteState: MutableState<Boolean>,
    private val reportState: MutableState<Boolean>,
) {
    /**
     * The menu is closed first in every onClick, so it never stays open behind the update action
     * or the dialog it opens.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Report appears only when the viewer is neither the author nor an admin. An admin viewing
        // someone else's ad gets update and delete instead.
        if (ad.authorId != myUid && !isAdmin) {
            DropdownMenuItem(
                text = reportText,
                onClick = { menuState.value = false; reportState.value = true },
                leadingIcon = reportIcon,
            )
        } else {
            DropdownMenuItem(
                text = { AdDropdownMenuItemText(ad) },
                onClick = { menuState.value = false; scope.launch { updateAd(repo, ad, adState) } },
            )
            // Deletion goes through a confirmation dialog.
            DropdownMenuItem(
                text = confirmDeleteText,
                onClick = { menuState.value = false; confirmDeleteState.value = true },
            )
        }
    }
}

private val reportText: @Composable () -> Unit = { Text("Segnala") }
private val reportIcon: @Composable () -> Unit = { Icon(Icons.Filled.Flag, null) }
private val confirmDeleteText: @Composable () -> Unit = { Text("Elimina annuncio") }

/** Label of the close/reopen item, from the ad's current state. */
@Composable
private fun AdDropdownMenuItemText(ad: Ad) = Text(if (ad.open) "Segna chiuso" else "Riapri annuncio")

/**
 * Flips the ad's open flag, then fetches the ad again so the new state reaches the screen. A
 * failure leaves the ad as it was.
 */
private suspend fun updateAd(repo: Repository, ad: Ad, adState: MutableState<Ad?>) {
    runCatching { repo.setAdOpen(ad.id, !ad.open) }.onSuccess { adState.value = repo.getAd(ad.id) }
}
