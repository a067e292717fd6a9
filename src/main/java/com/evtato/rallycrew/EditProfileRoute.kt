/*
 * Shows the profile editor for one user id as a navigation destination; both finishing and backing
 * out pop the back stack, returning to the screen that opened it.
 */
package com.evtato.rallycrew

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evtato.rallycrew.ui.screens.EditProfileScreen

internal class EditProfileRoute(
    private val uid: String,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        EditProfileScreen(uid, false, onDone = { nav.popBackStack() }, onBack = { nav.popBackStack() })
}
