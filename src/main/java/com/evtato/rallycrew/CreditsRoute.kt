/*
 * Renders the credits destination with a single back action that pops the navigation stack, and
 * reads no route arguments.
 */
package com.evtato.rallycrew

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evtato.rallycrew.ui.screens.CreditsScreen

internal class CreditsRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CreditsScreen(onBack = { nav.popBackStack() })
    }
}
