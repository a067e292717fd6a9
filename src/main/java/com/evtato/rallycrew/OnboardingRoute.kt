/*
 * Wraps the onboarding screen as a navigation destination; when onboarding finishes, the back
 * stack is popped so control returns to the screen beneath.
 */
package com.evtato.rallycrew

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evtato.rallycrew.ui.screens.OnboardingScreen

internal class OnboardingRoute(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        OnboardingScreen(onDone = { nav.popBackStack() })
}
