package com.evtato.rallycrew

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evtato.rallycrew.data.Repository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AdminTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** A node inside the list card that also shows [text]. */
    private fun inCard(text: String) = hasAnyAncestor(hasAnyDescendant(hasText(text)) and hasAnyAncestor(hasScrollAction()))

    private fun tab(label: String, count: String? = null): SemanticsMatcher =
        hasText(label) and hasClickAction() and (count?.let { hasText(it) } ?: SemanticsMatcher("any") { true })

    private fun openAdmin() {
        rule.waitForText("Profilo")
        rule.onNode(hasText("Profilo") and hasClickAction()).performClick()
        rule.waitForText("Pannello admin", substring = true)
        rule.onNodeWithText("Pannello admin", substring = true).performScrollTo().performClick()
        rule.waitForText("Spam o pubblicità")
    }

    /** Brings [m] into the list and runs its click: the card buttons sit in sideways-scrolling rows, which performScrollTo can't bring into view. */
    private fun click(m: SemanticsMatcher) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(m)
        rule.onNode(m).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun gone(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test fun resolvingAReportLowersTheCountAndTheOpenFilterHidesIt() {
        startDemo()
        ActivityScenario.launch(MainActivity::class.java).use {
            openAdmin()
            rule.onNode(tab("Segnalazioni", "2")).assertExists()
            click(hasText("Archivia") and inCard("Spam o pubblicità"))
            gone("Spam o pubblicità")
            rule.onNode(tab("Segnalazioni", "1")).assertExists()
            rule.onNodeWithText("Profilo o annuncio falso").assertExists()
            rule.onNodeWithText("Solo aperte").performClick()
            rule.waitForText("Spam o pubblicità")
            rule.onNode(hasText("Riapri") and inCard("Spam o pubblicità")).assertExists()
        }
    }

    @Test fun namesStillLoadWhenTheReportsChangeWhileTheyAreFetched() {
        startDemo()
        val demo = RallyCrewApp.repository
        useRepository(object : Repository by demo {
            override suspend fun getProfile(uid: String) = demo.getProfile(uid).also { if (uid == "u2") delay(2_000) }
        })
        ActivityScenario.launch(MainActivity::class.java).use {
            openAdmin()
            runBlocking { RallyCrewApp.repository.setReportResolved("r1", true) }
            rule.waitForText("Da: Marco Bianchi")
            rule.waitForText("Utente segnalato: Luca Verdi")
        }
    }

    @Test fun aUserReportOpensThatProfile() {
        startDemo()
        ActivityScenario.launch(MainActivity::class.java).use {
            openAdmin()
            click(hasText("Apri profilo"))
            rule.waitForText("Giovane navigatore, cerco occasioni per fare esperienza.")
        }
    }

    @Test fun verifyingALicenceRemovesItFromTheList() {
        startDemo()
        ActivityScenario.launch(MainActivity::class.java).use {
            openAdmin()
            rule.onNode(tab("Licenze")).performClick()
            rule.waitForText("Sara Neri")
            rule.onNodeWithText("Verifica").performClick()
            rule.waitForText("Nessuna licenza da verificare.")
        }
    }

    @Test fun rejectingALicenceWithdrawsItAndLeavesTheOtherPending() {
        startDemo()
        val repo = RallyCrewApp.repository
        runBlocking { repo.saveProfile(repo.getProfile("u3")!!.copy(licenseType = "Licenza C nazionale")) }
        ActivityScenario.launch(MainActivity::class.java).use {
            openAdmin()
            rule.onNode(tab("Licenze", "2")).performClick()
            rule.waitForText("Sara Neri")
            rule.onNode(hasText("Rifiuta") and inCard("Sara Neri")).performClick()
            gone("Sara Neri")
            rule.onNode(tab("Licenze", "1")).assertExists()
            rule.onNodeWithText("Luca Verdi").assertExists()
            assertEquals("", runBlocking { repo.getProfile("u4") }!!.licenseType)
        }
    }

    @Test fun allAdsClosesOneAndDeletesAnotherAfterConfirmation() {
        startDemo()
        ActivityScenario.launch(MainActivity::class.java).use {
            openAdmin()
            rule.onNode(tab("Tutti gli annunci")).performClick()
            rule.waitForText("Rally Città di Arezzo")
            click(hasText("Nascondi") and inCard("Sara Neri"))
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("Ripubblica") and inCard("Sara Neri")).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(listOf("a1"), runBlocking { RallyCrewApp.repository.observeAdsForEvent("e1").first() }.map { it.id })
            click(hasText("Elimina") and inCard("Giulia Rossi"))
            rule.onNode(hasText("Elimina") and hasAnyAncestor(isDialog())).performClick()
            gone("Rally Città di Arezzo")
        }
    }
}
