/*
 * Draws the ad detail screen's Material3 top app bar with a fixed title, a back icon that calls
 * onBack, and an actions row. The bar keeps no state of its own. The ad, menu, delete-confirmation
 * and report states, along with the scope, repository and context, belong to the caller and are
 * passed unchanged into a new AdTopBarActions on each composition.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.Repository
import kotlinx.coroutines.CoroutineScope

/** Top bar with back navigation and the ad actions. */
internal class AdDetailTopBar(
    private val onBack: () -> Unit,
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
    operator fun invoke() {
        // The actions lambda runs in RowScope, and AdTopBarActions declares invoke as a RowScope
        // extension member. The with call supplies the instance as the receiver so that invoke can
        // be called.
        TopAppBar(
            title = topBarTitle,
            navigationIcon = { BackNavigationIcon(onBack) },
            actions = {
                with(
                    AdTopBarActions(
                        adState = adState, scope = scope, repo = repo, context = context,
                        menuState = menuState, myUid = myUid, isAdmin = isAdmin,
                        confirmDeleteState = confirmDeleteState, reportState = reportState,
                    ),
                ) { invoke() }
            },
        )
    }
}

/** Titolo fisso della barra del dettaglio annuncio. */
private val topBarTitle: @Composable () -> Unit = { Text("Annuncio") }
