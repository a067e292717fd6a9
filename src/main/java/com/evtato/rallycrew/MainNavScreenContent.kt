/*
 * Hosts the main screen as a Scaffold whose bottom bar switches among four tabs held in local
 * state. Each tab's callbacks push string routes onto the shared NavHostController. The admin flag
 * is read through State while composing, so a change recomposes the events and profile tabs.
 */
package com.evtato.rallycrew

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.evtato.rallycrew.ui.screens.ChatListTab
import com.evtato.rallycrew.ui.screens.EventsTab
import com.evtato.rallycrew.ui.screens.MyAdsTab
import com.evtato.rallycrew.ui.screens.MyProfileTab

// Shell principale: 4 tab entro una sola destinazione di navigation.
internal class MainNavScreenContent(
    private val isDemo: Boolean,
    private val unread: State<Int>,
    private val nav: NavHostController,
    private val uid: String,
    private val isAdmin: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // rememberSaveable keeps the selected index across configuration changes and recreation; 0
        // is the events tab, and any index above 2 falls to the profile branch.
        var tab by rememberSaveable { mutableIntStateOf(0) }
        // Titles line up by index with the when branches below, and the top bar picks its title
        // with the current index.
        val tabs = listOf("Gare", "Messaggi", "Le mie candidature", "Il mio profilo")
        Scaffold(
            topBar = { MainNavTopBar(isDemo = isDemo, tabs = tabs, tab = tab) },
            bottomBar = { MainNavBottomBar(tab = tab, unread = unread, onSelect = { tab = it }) },
        ) { pad ->
            when (tab) {
                // A blank id opens the event editor instead of an event page: "" goes to
                // editEvent, while "42" goes to event/42.
                0 -> EventsTab(
                    canPostEvents = isAdmin.value,
                    pad = pad,
                    onEvent = { nav.navigate(if (it.isBlank()) "editEvent" else "event/$it") },
                )
                1 -> ChatListTab(uid = uid, contentPadding = pad, onOpenChat = { nav.navigate("chat/$it") })
                2 -> MyAdsTab(uid = uid, contentPadding = pad, onOpenAd = { nav.navigate("ad/$it") })
                else -> MyProfileTab(
                    uid = uid, contentPadding = pad,
                    onEdit = { nav.navigate("editProfile") },
                    isAdmin = isAdmin.value,
                    onAdmin = { nav.navigate("admin") },
                    onSettings = { nav.navigate("settings") },
                )
            }
        }
    }
}
