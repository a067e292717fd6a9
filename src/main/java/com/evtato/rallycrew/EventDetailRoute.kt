/*
 * Renders one event's detail with the current admin flag, and routes ad creation, ad opening and
 * event editing through the controller.
 */
package com.evtato.rallycrew

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evtato.rallycrew.ui.screens.EventDetailScreen

internal class EventDetailRoute(private val nav: NavHostController, private val isAdmin: State<Boolean>) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing id becomes the empty string, which then also appears in the newAd and
        // editEvent routes built below.
        val id = entry.arguments?.getString("id") ?: ""
        EventDetailScreen(
            eventId = id,
            isAdmin = isAdmin.value,
            onBack = { nav.popBackStack() },
            onCreateAd = { type -> nav.navigate("newAd?event=$id&type=${type.name}") },
            onOpenAd = { adId -> nav.navigate("ad/$adId") },
            onEditEvent = { nav.navigate("editEvent?id=$id") },
        )
    }
}
