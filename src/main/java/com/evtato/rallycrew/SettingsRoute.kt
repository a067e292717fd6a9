/*
 * Presents the settings screen for one user id; back pops the back stack, while the credits and
 * tutorial actions push their routes on top, so back from them returns here.
 */
package com.evtato.rallycrew

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evtato.rallycrew.ui.screens.SettingsScreen

internal class SettingsRoute(
    private val uid: String,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        SettingsScreen(
            uid = uid,
            onBack = { nav.popBackStack() },
            onCredits = { nav.navigate("credits") },
            onTutorial = { nav.navigate("tutorial") },
        )
}
