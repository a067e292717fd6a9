/*
 * Robolectric tests of the home shell and the event screens, on a fixed screen size so scrolling
 * and layout do not vary between runs. The demo helper calls startDemo and then launches
 * MainActivity, with a given intent or the default one, and closes the scenario after the body.
 * scrollTo and open find entries inside the single scrollable container, and open treats the text
 * "Gara" as the sign that the detail screen is up. The tests check the upcoming list and unread
 * badge, a /g/ deep link, following an event, the share chooser with its PNG card, and an admin
 * creating, editing and deleting an event.
 */
package com.evtato.rallycrew

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Home shell, gare, dettaglio, modifica, condivisione e deep link /g/ (demo, admin "me"). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class EventsTest {
    /**
     * Starts no activity itself; demo launches MainActivity and the rule attaches to its
     * composition.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Title of a seeded event that several tests use as a fixed anchor on the home list.
     */
    private val e9 = "Rally di prova invernale"

    /**
     * When an intent is given it is launched; otherwise the default launch intent is used, and use
     * closes the scenario after the body, even when it throws.
     */
    private fun demo(intent: Intent? = null, body: (ActivityScenario<MainActivity>) -> Unit) {
        startDemo()
        (intent?.let { ActivityScenario.launch<MainActivity>(it) } ?: ActivityScenario.launch(MainActivity::class.java)).use(body)
    }

    private fun scrollTo(text: String, substring: Boolean = false) {
        // onNode demands exactly one scrollable node, so the helper fails if a screen shows none
        // or several.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring))
    }

    /**
     * Scrolls to the entry before clicking it, because an entry off screen may not be composed
     * yet.
     */
    private fun open(name: String) {
        rule.waitForText(name)
        scrollTo(name)
        rule.onNodeWithText(name).performClick()
        rule.waitForText("Gara")
    }

    @Test
    fun homeListsUpcomingEventsWithUnreadBadgeAndOpensDetail() = demo {
        rule.waitForText(e9)
        // Badge di "Messaggi": la chat seminata me_u2 ha un messaggio non letto.
        rule.waitUntil(5_000) { rule.onAllNodes(hasStateDescription("1 non lette")).fetchSemanticsNodes().isNotEmpty() }
        // Opens the event's detail screen.
        open(e9)
        rule.onNodeWithText("Gubbio (PG) · Umbria").assertExists()
        // The seeded event has no navigators and no drivers, so both section headers show a count
        // of zero.
        scrollTo("Navigatori disponibili (0)")
        scrollTo("Piloti che cercano un navigatore (0)")
    }

    @Test
    fun deepLinkOpensEventWithItsNavigatorsAndDrivers() = demo(
        Intent(Intent.ACTION_VIEW, Uri.parse("https://share-host.example/g/e1"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
    ) {
        // The location line shows that the link's event id e1 has opened.
        rule.waitForText("Montalcino (SI) · Toscana")
        scrollTo("Navigatori disponibili (1)")
        scrollTo("Sara Neri", substring = true)
        scrollTo("Piloti che cercano un navigatore (1)")
        scrollTo("Marco Bianchi", substring = true)
        // Clicking a navigator's entry must show the note that goes with their availability.
        rule.onNodeWithText("Sara Neri", substring = true).performClick()
        rule.waitForText("Libera tutto il weekend, ho già fatto le ricognizioni lo scorso anno.")
    }

    @Test
    fun followShowsToastAndFlips() = demo {
        open(e9)
        scrollTo("Segui la gara")
        rule.onNodeWithText("Segui la gara").performClick()
        rule.waitForText("Stai seguendo la gara")
        // The toast is read right after the label flips, with no further wait.
        assertEquals("Ti avviseremo di nuove candidature e cambi di programma", ShadowToast.getTextOfLatestToast())
        // A second click unfollows, and the label flips back.
        rule.onNodeWithText("Stai seguendo la gara").performClick()
        rule.waitForText("Segui la gara")
    }

    @Test
    fun shareStartsChooserWithPngCardAndEventLink() = demo { sc ->
        open(e9)
        lateinit var activity: MainActivity
        sc.onActivity { activity = it }
        // Drains the activities started earlier, so the next one seen is the share chooser.
        while (shadowOf(activity).nextStartedActivity != null) Unit // es. la richiesta del permesso notifiche
        rule.onNodeWithContentDescription("Condividi la gara").performClick()
        // The share card is written asynchronously, so the test polls until an activity has been
        // started.
        rule.waitUntil(5_000) { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        val png = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image is offered through a content URI from the app's FileProvider authority.
        assertEquals("content://com.evtato.rallycrew.files", "${png.scheme}://${png.authority}")
        // single() requires exactly one card in the share cache folder, which holds because each
        // test gets its own data folder.
        val card = File(activity.cacheDir, "share").listFiles()!!.single()
        assertEquals(card.name, png.lastPathSegment)
        // The card is rendered 1080 pixels wide.
        assertEquals(1080, BitmapFactory.decodeFile(card.path).width)
        // The shared text must carry the link for e9, the event that was opened.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://share-host.example/g/e9"))
    }

    @Test
    fun adminCreatesEditsAndDeletesEvent() = demo {
        val name = "Rally Nuovo di Prova"
        val edited = "Rally Nuovo Modificato"
        rule.waitForText("Nuova gara")
        rule.onNodeWithText("Nuova gara").performClick()
        // Waits for the create form before typing into its required name field.
        rule.waitForText("Nome della gara *")
        rule.onNodeWithText("Nome della gara *").performTextInput(name)
        // Il 15 del mese prossimo cade sempre entro la finestra delle gare in programma; la fine segue l'inizio.
        rule.onNodeWithText("Data inizio *").performClick()
        // This is the English description of the Material date picker's next-month arrow.
        rule.onNodeWithContentDescription("Change to next month").performClick()
        val day = LocalDate.now().plusMonths(1).withDayOfMonth(15)
        // The picker labels its day cells in this US-English month-day-year form, so the text
        // built here selects the 15th.
        rule.onNodeWithText(day.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), substring = true).performClick()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Salva").performClick()
        // The new event must now be listed and its detail screen must open.
        open(name)
        rule.onNodeWithContentDescription("Modifica gara").performClick()
        // Waits until the edit form shows a text field already filled with the current name.
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction() and hasText(name)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction() and hasText(name)).performTextReplacement(edited)
        rule.onNodeWithText("Salva").performClick()
        rule.waitForText(edited)
        rule.onNodeWithContentDescription("Elimina gara").performClick()
        // Confirms the deletion in the dialog that follows.
        rule.onNodeWithText("Elimina").performClick()
        // Polls until no node anywhere still shows the edited name.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(edited).fetchSemanticsNodes().isEmpty() }
        // After deleting, the app is back on the home list, where the seeded event shows again.
        rule.waitForText(e9)
    }
}
