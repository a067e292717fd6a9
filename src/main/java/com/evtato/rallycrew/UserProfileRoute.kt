/*
 * Renders a user's profile for the id argument; back pops the stack, and the chat action goes to
 * openChatWith with the route's coroutine scope, repository, controller and context.
 */
package com.evtato.rallycrew

import android.content.Context

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.ui.screens.UserProfileScreen

import kotlinx.coroutines.CoroutineScope

internal class UserProfileRoute(private val nav: NavHostController, private val scope: CoroutineScope, private val repo: Repository, private val context: Context, private val isAdmin: State<Boolean>) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // An absent id becomes the empty string.
        val userId = entry.arguments?.getString("id") ?: ""
        UserProfileScreen(
            uid = userId,
            onBack = { nav.popBackStack() },
            onChat = { otherUid -> openChatWith(this.scope, repo, nav, context, otherUid) },
            isAdmin = isAdmin.value,
        )
    }
}
