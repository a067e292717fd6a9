package com.evtato.rallycrew

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evtato.rallycrew.ui.screens.ChatScreen

internal class ChatRoute(
    private val uid: String,
    private val nav: NavHostController,
) {
    /**
     * The draft defaults to "" in the route, so a plain "chat/<id>" opens with an empty composer.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        ChatScreen(
            chatId = entry.arguments?.getString("id").orEmpty(),
            myUid = uid,
            initialDraft = entry.arguments?.getString("draft").orEmpty(),
            onBack = { nav.popBackStack() },
            onOpenProfile = { nav.navigate("user/$it") },
        )
}
