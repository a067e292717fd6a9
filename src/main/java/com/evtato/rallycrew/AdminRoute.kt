/*
 * Renders the admin destination and turns each id the screen reports into a route: ad/<id>,
 * user/<id> or chat/<id>; back pops the stack.
 */
package com.evtato.rallycrew

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evtato.rallycrew.ui.screens.AdminScreen

internal class AdminRoute(private val nav: NavHostController) {
    /**
     * Neither the animation scope nor the entry is read, because this route takes no arguments.
     */
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AdminScreen(
            onBack = { nav.popBackStack() },
            onOpenAd = { nav.navigate("ad/$it") },
            onOpenUser = { nav.navigate("user/$it") },
            onOpenChat = { nav.navigate("chat/$it") },
        )
    }
}
