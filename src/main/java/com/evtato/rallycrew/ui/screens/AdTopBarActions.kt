package com.evtato.rallycrew.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
        // Read once so the click lambdas capture this ad, not whatever adState holds later.
        val currentAd = adState.value
        // No actions are shown while the ad is still null.
        if (currentAd != null) {
            IconButton(onClick = { scope.launch { shareAd(currentAd, context, repo) } }) { shareIcon() }
            IconButton(onClick = { menuState.value = true }) { menuIcon() }
            // Visibility lives in menuState, which the menu items also set to false when clicked.
            DropdownMenu(
                expanded = menuState.value,
                onDismissRequest = { menuState.value = false },
            ) {
                // The menu content is rebuilt from currentAd on each recomposition, so it reflects
                // the latest ad.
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
