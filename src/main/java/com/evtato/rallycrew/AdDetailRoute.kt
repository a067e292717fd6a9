/*
 * Shows one ad's detail: the id comes from the back-stack entry, and the screen's back, profile,
 * chat and event callbacks become navigation or chat calls; manage rights follow the shared admin
 * state.
 */
package com.evtato.rallycrew

import android.content.Context

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.ui.screens.AdDetailScreen

import kotlinx.coroutines.CoroutineScope

internal class AdDetailRoute(private val uid: String, private val nav: NavHostController, private val scope: CoroutineScope, private val repo: Repository, private val context: Context, private val isAdmin: State<Boolean>) {
    /**
     * The AnimatedContentScope parameter shadows the scope field, so the chat lambda must use
     * this.scope to reach the CoroutineScope.
     */
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing id argument becomes the empty string, so the screen always gets a non-null id.
        val id = entry.arguments?.getString("id") ?: ""
        // Tapping one's own uid opens nothing; any other uid opens "user/<uid>". The linked event
        // opens its "event/<id>" detail route.
        AdDetailScreen(
            adId = id,
            myUid = uid,
            onBack = { nav.popBackStack() },
            onOpenProfile = { otherUid -> if (otherUid != uid) nav.navigate("user/$otherUid") },
            onChat = { other, draft ->
                openChatWith(this.scope, repo, nav, context, other, draft)
            },
            canManage = isAdmin.value,
            onOpenEvent = { eventId -> nav.navigate("event/$eventId") },
        )
    }
}
