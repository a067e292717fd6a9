package com.evtato.rallycrew

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.AdType
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.data.todayUtcMillis
import com.evtato.rallycrew.ui.screens.AdDetailScreen
import com.evtato.rallycrew.ui.screens.TodaySelectableDates
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class AdsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val repo get() = RallyCrewApp.repository
    private fun myAds() = runBlocking { repo.observeAdsOf("me").first() }

    private fun launch(route: String) = ActivityScenario.launch<MainActivity>(
        Intent(app, MainActivity::class.java).putExtra("route", route))
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    /** Lazy lists compose only what is on screen: scrolls (retrying while the screen loads) to [text]. */
    private fun scrollTo(text: String) = rule.waitUntil(5_000) {
        runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }
    private fun sharedText(): String? {
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: return null
            if (i.action == Intent.ACTION_CHOOSER) return i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)
        }
    }
    private fun menu(item: String) {
        rule.onNode(hasContentDescription("Altro")).performClick()
        rule.waitForText(item)
        rule.onNodeWithText(item).performClick()
    }

    @Test fun navigatorAdFromAnEventShowsInTheEventAndInMyAds() {
        startDemo()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Rally di prova invernale")
            rule.onNodeWithText("Rally di prova invernale").performClick()
            scrollTo("Sono navigatore")
            rule.onNodeWithText("Sono navigatore", substring = true).performClick()
            rule.waitForText("Pubblica disponibilità")
            rule.onNodeWithText("Descrizione (opzionale)").performTextInput("Libero tutto il weekend")
            click("Pubblica disponibilità")
            scrollTo("Navigatori disponibili (1)")
            scrollTo("Mario Rossi")
            val ad = myAds().single()
            assertEquals(listOf("e9", "Rally di prova invernale", "Umbria", "Libero tutto il weekend"),
                listOf(ad.eventId, ad.rallyName, ad.region, ad.notes))
            assertEquals(AdType.NAVIGATORE_DISPONIBILE, ad.type)
            rule.onNode(hasContentDescription("Indietro")).performClick()
            rule.onNode(hasText("Candidature") and hasClickAction()).performClick()
            rule.waitForText("Rally di prova invernale")
            rule.onNodeWithText("Rally di prova invernale").performClick()
            rule.waitForText("Libero tutto il weekend")
        }
    }

    @Test fun aDoubleTapOnPublishCreatesOneAd() {
        startDemo()
        val demo = repo
        useRepository(object : Repository by demo {
            override suspend fun createAd(ad: Ad) { demo.createAd(ad); delay(500) }
        })
        launch("newAd?event=e9").use {
            rule.waitForText("Pubblica disponibilità")
            val publish = rule.onNode(hasText("Pubblica disponibilità") and hasClickAction()).performScrollTo()
            publish.performClick()
            publish.performClick()
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Pubblica disponibilità").fetchSemanticsNodes().isEmpty() }
            assertEquals(1, myAds().size)
        }
    }

    @Test fun aTapOnTheTypeBadgeOpensTheAd() {
        startDemo()
        runBlocking {
            repo.createAd(Ad(authorId = "me", authorName = "Mario Rossi", rallyName = "Rally di prova invernale",
                rallyDate = todayUtcMillis() + 40 * 86_400_000L, region = "Umbria", eventId = "e9"))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Candidature")
            rule.onNode(hasText("Candidature") and hasClickAction()).performClick()
            rule.waitForText("Pilota cerca navigatore")
            rule.onNodeWithText("Pilota cerca navigatore", useUnmergedTree = true).performClick()
            rule.waitForText("Dall'evento")
        }
    }

    @Test fun newAdWithoutEventNeedsARallyNameAndADateFromToday() {
        startDemo()
        launch("newAd").use {
            rule.waitForText("Nuovo annuncio")
            click("Pubblica annuncio")
            rule.waitForText("Inserisci il nome del rally")
            assertTrue(myAds().isEmpty())
        }
        val dates = TodaySelectableDates()
        assertTrue(dates.isSelectableDate(todayUtcMillis()))
        assertFalse(dates.isSelectableDate(todayUtcMillis() - 86_400_000L))
    }

    @Test fun anotherUsersAdOffersChatWithDraftAndShare() {
        startDemo()
        launch("ad/a2").use {
            rule.waitForText("Rally Città di Arezzo")
            rule.onNodeWithText("Navigatore disponibile").assertExists()
            // Giulia has a phone but doesn't show it.
            rule.onNodeWithText("WhatsApp").assertDoesNotExist()
            rule.onNode(hasContentDescription("Condividi")).performClick()
            var shared: String? = null
            rule.waitUntil(5_000) { shared = shared ?: sharedText(); shared != null }
            assertTrue(shared!!.endsWith("https://share-host.example/c/a2"))
            click("Scrivi in chat")
            rule.waitForText("Ti scrivo per il tuo annuncio", substring = true)
        }
    }

    @Test fun otherUsersReportTheAdWhileAnAdminManagesIt() {
        startDemo()
        launch("ad/a3").use { scenario ->
            rule.waitForText("Rally di Roma Capitale")
            rule.onNode(hasContentDescription("Altro")).performClick()
            rule.waitForText("Segna chiuso")
            rule.onNodeWithText("Segnala").assertDoesNotExist()
            // The demo user is always an admin: the screen as a plain user sees it.
            scenario.onActivity { it.setContent { AdDetailScreen("a3", "me", {}, {}, { _, _ -> }) } }
            rule.waitForText("Rally di Roma Capitale")
            menu("Segnala")
            rule.onNode(hasText("Invia segnalazione") and hasAnyAncestor(isDialog())).performClick()
            rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Segnalazione inviata, grazie." }
        }
    }

    @Test fun myAdClosesReopensAndDeletesAfterConfirmation() {
        startDemo()
        runBlocking {
            repo.createAd(Ad(authorId = "me", authorName = "Mario Rossi", rallyName = "Rally di prova invernale",
                rallyDate = todayUtcMillis() + 40 * 86_400_000L, region = "Umbria", eventId = "e9"))
        }
        val id = myAds().single().id
        launch("ad/$id").use {
            rule.waitForText("Dall'evento")
            menu("Segna chiuso")
            rule.waitForText("Annuncio chiuso")
            assertFalse(myAds().single().open)
            rule.onNodeWithText("Dall'evento").performClick()
            scrollTo("Piloti che cercano un navigatore (0)")
            rule.onNode(hasContentDescription("Indietro")).performClick()
            rule.waitForText("Dall'evento")
            menu("Riapri annuncio")
            rule.waitUntil(5_000) { myAds().single().open }
            menu("Elimina annuncio")
            rule.onNode(hasText("Elimina") and hasAnyAncestor(isDialog())).performClick()
            rule.waitUntil(5_000) { myAds().isEmpty() }
            assertNull(runBlocking { repo.getAd(id) })
        }
    }

    @Test fun shareLinkOpensTheAdAndItsAuthorsProfile() {
        startDemo()
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("https://share-host.example/c/a3"))
            .setClass(app, MainActivity::class.java)).use {
            rule.waitForText("Rally di Roma Capitale")
            click("Apri profilo completo")
            rule.waitForText("Giovane navigatore, cerco occasioni per fare esperienza.")
        }
    }
}
