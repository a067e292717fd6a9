package com.evtato.rallycrew

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evtato.rallycrew.data.AdType
import com.evtato.rallycrew.ui.screens.NewAdScreen

internal class NewAdRoute(
    private val uid: String,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing "event" argument becomes an empty string; a blank or absent "type" leaves
        // presetType null, so AdType.from never gets a blank value.
        NewAdScreen(
            uid = uid,
            onBack = { nav.popBackStack() },
            onDone = { nav.popBackStack() },
            eventId = entry.arguments?.getString("event").orEmpty(),
            presetType = entry.arguments?.getString("type")?.takeIf { it.isNotBlank() }?.let { AdType.from(it) },
        )
    }
}
