package com.evtato.rallycrew

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.data.Role
import com.evtato.rallycrew.data.UserProfile
import com.evtato.rallycrew.ui.screens.setTutorialDone
import kotlinx.coroutines.runBlocking

/** Demo state before the activity starts: tutorial seen, signed in as "me", with a profile. */
fun startDemo(signedIn: Boolean = true, withProfile: Boolean = true) {
    // Robolectric gives each test its own data folder, while FileProvider keeps the roots it read first.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    setTutorialDone(ApplicationProvider.getApplicationContext())
    val repo = RallyCrewApp.repository
    runBlocking {
        if (signedIn) repo.signIn("mario@example.com", "segreta")
        if (withProfile) repo.saveProfile(UserProfile(uid = "me", displayName = "Mario Rossi", role = Role.PILOTA, region = "Toscana"))
    }
}

/** Waits until a node with [text] exists: the demo repository answers after short real delays. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 5_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Puts [repo] in the demo repository's place, e.g. a wrapper that answers as a slow or failing network would. */
fun useRepository(repo: Repository) =
    RallyCrewApp::class.java.getDeclaredField("repository").apply { isAccessible = true }.set(null, repo)
