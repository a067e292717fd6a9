/*
 * Renders the event editor for the optional id argument; both cancelling and saving pop back to
 * the previous destination.
 */
package com.evtato.rallycrew

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evtato.rallycrew.ui.screens.EditEventScreen

internal class EditEventRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Unlike the other detail routes, this keeps null when id is absent and passes it through
        // unchanged.
        val id = entry.arguments?.getString("id")
        EditEventScreen(
            eventId = id,
            onBack = { nav.popBackStack() },
            onSaved = { nav.popBackStack() },
        )
    }
}
