/*
 * Supplies the ad detail top bar's action row, which shows nothing until adState holds an ad.
 * Share launches shareAd in the given scope. More sets menuState to true, which expands a
 * DropdownMenu filled by AdDropdownMenuContent, and dismissing the menu clears the flag.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.util.downloadLogo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Top-bar actions for the loaded ad: an action button and the overflow menu. */
internal class AdTopBarActions(
    private val adState: MutableState<Ad?>,
    private val scope: CoroutineScope,
    private val repo: Repository,
    private val context: Context,
    private val menuState: MutableState<Boolean>,
    private val myUid: String,
    private val isAdmin: Boolean,
    private val confirmDeleteState: MutableState<Boolean>,
    private val reportState: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading adState here lets the row recompose when it changes. The click lambdas capture
        // this non-null snapshot, so they act on the ad as it was drawn.
        val currentAd = adState.value
        if (currentAd != null) {
            // Runs in the caller's scope, so cancelling that scope also stops an unfinished share.
            IconButton(onClick = { scope.launch { shareAd(currentAd, context, repo) } }) { shareIcon() }
            IconButton(onClick = { menuState.value = true }) { menuIcon() }
            DropdownMenu(
                expanded = menuState.value,
                onDismissRequest = { menuState.value = false },
            ) {
                with(
                    AdDropdownMenuContent(
                        ad = currentAd, myUid = myUid, isAdmin = isAdmin, scope = scope, repo = repo,
                        menuState = menuState, adState = adState,
                        confirmDeleteState = confirmDeleteState, reportState = reportState,
                    ),
                ) { invoke() }
            }
        }
    }
}

@Composable
private fun shareIcon() = Icon(Icons.Filled.Share, "Condividi")

@Composable
private fun menuIcon() = Icon(Icons.Filled.MoreVert, "Altro")

/**
 * Shares the ad card with its linked event (when there is one) and the event logo, downloaded in
 * background. Without an event the card uses the ad's own rally, date and region.
 */
private suspend fun shareAd(ad: Ad, context: Context, repo: Repository) {
    // A blank eventId means there is no linked event. A failed lookup also falls back to null, so
    // sharing still goes ahead with the ad's own data, and first() takes only the current value.
    val event = if (ad.eventId.isBlank()) null else runCatching { repo.observeEvent(ad.eventId).first() }.getOrNull()
    // The download runs on the IO dispatcher. Without an event nothing is downloaded and logo
    // stays null.
    val logo = withContext(Dispatchers.IO) { event?.let { downloadLogo(it.logoUrl) } }
    // The util function is named in full because it shares this function's name.
    com.evtato.rallycrew.util.shareAd(context, ad, event, logo)
}
