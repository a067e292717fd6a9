/*
 * Drives the chat screens of MainActivity through an empty Compose rule, after startDemo has set
 * up a signed-in demo state before each launch. The helpers build on each other: openList reaches
 * the conversation list, openChat goes on to the seeded chat with Giulia Rossi, and menu needs
 * that chat to be open. The tests cover unread counts and the open-chat id, the send button's
 * enabled state, a draft carried in from an ad link, blocking, avatar loading, and reporting.
 * Every wait is a poll, because the demo repository answers after short real delays.
 */
package com.evtato.rallycrew

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evtato.rallycrew.data.UserProfile
import com.evtato.rallycrew.ui.screens.rememberPhotoUrl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ChatTest {
    /**
     * An empty rule starts no activity itself, so each test launches MainActivity with
     * ActivityScenario and the rule finds that activity's composition.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Pairing the name with a click action makes the matcher hit only the clickable list row, not
     * plain text with the same name.
     */
    private val giuliaRow = hasText("Giulia Rossi") and hasClickAction()
    /**
     * The newest seeded message of that chat; its appearance is how the helpers and tests know the
     * conversation has loaded.
     */
    private val lastSeeded = "Perfetto, per me va benissimo. Mi mandi il programma?"

    /**
     * Clicks only the clickable node with the "Messaggi" text, then returns once the Giulia Rossi
     * row is shown.
     */
    private fun openList() {
        rule.waitForText("Messaggi")
        rule.onNode(hasText("Messaggi") and hasClickAction()).performClick()
        rule.waitForText("Giulia Rossi")
    }

    private fun openChat() {
        openList()
        rule.onNode(giuliaRow).performClick()
        rule.waitForText(lastSeeded)
    }

    /**
     * Opens the overflow menu by its "Altro" description and clicks the entry whose text equals
     * item exactly.
     */
    private fun menu(item: String) {
        rule.onNodeWithContentDescription("Altro").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test fun listShowsUnreadChatAndOpeningReadsItUntilBack() {
        startDemo()
        ActivityScenario.launch(MainActivity::class.java).use {
            openList()
            // A row that also carries the text "1" is the row showing one unread message.
            rule.onNode(giuliaRow and hasText("1")).assertExists()
            rule.onNode(giuliaRow).performClick()
            rule.waitForText(lastSeeded)
            rule.onNodeWithText("Ciao! Sì, sono libera quel weekend. Che vettura avete?").assertExists()
            rule.onNodeWithText("Peugeot 208 Rally 4. Ricognizioni giovedì e venerdì, spese coperte.").assertExists()
            rule.onNodeWithText("Ciao Giulia! Ho visto che sei disponibile per il Rally Città di Arezzo.").assertExists()
            // While a conversation is open, RallyCrewApp.openChatId holds its id.
            assertEquals("me_u2", RallyCrewApp.openChatId.value)
            rule.onNodeWithContentDescription("Indietro").performClick()
            rule.waitForText("Giulia Rossi")
            rule.onNode(giuliaRow and hasText("1")).assertDoesNotExist()
            // No node with the text "1" may remain anywhere on the list, so the count is gone and
            // not just moved.
            rule.onNodeWithText("1").assertDoesNotExist()
            // Leaving the chat resets the open-chat id to null.
            assertNull(RallyCrewApp.openChatId.value)
        }
    }

    @Test fun onlyNonBlankTextIsSentAndBecomesTheLastMessage() {
        startDemo()
        ActivityScenario.launch(MainActivity::class.java).use {
            openChat()
            val send = rule.onNodeWithContentDescription("Invia")
            // With an empty field the send button starts out disabled.
            send.assertIsNotEnabled()
            // Whitespace alone must keep it disabled.
            rule.onNode(hasSetTextAction()).performTextInput("   ")
            send.assertIsNotEnabled()
            // A replacement, not more input, so the field ends up holding only this text instead
            // of the spaces plus the text.
            rule.onNode(hasSetTextAction()).performTextReplacement("Te lo mando stasera")
            send.assertIsEnabled().performClick()
            rule.waitForText("Te lo mando stasera")
            // After sending, the input field no longer holds the sent text.
            rule.onNode(hasSetTextAction()).assert(!hasText("Te lo mando stasera"))
            rule.onNodeWithContentDescription("Indietro").performClick()
            // The list row's preview changes asynchronously to the message just sent, hence the
            // poll.
            rule.waitUntil(5_000) {
                rule.onAllNodes(giuliaRow and hasText("Te lo mando stasera")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test fun chatFromAnAdOpensWithTheDraft() {
        startDemo()
        // Points MainActivity at an https link whose path starts with /c/.
        val link = Intent(ApplicationProvider.getApplicationContext<RallyCrewApp>(), MainActivity::class.java)
            .setData(Uri.parse("https://share-host.example/c/a2"))
        ActivityScenario.launch<MainActivity>(link).use {
            rule.waitForText("Scrivi in chat")
            // The button may lie below the visible area, so it is scrolled into view before the
            // click.
            rule.onNodeWithText("Scrivi in chat").performScrollTo().performClick()
            rule.waitForText(lastSeeded)
            // The composer must be prefilled with the draft; the check is a substring match
            // because only the draft's start is fixed here.
            rule.onNode(hasSetTextAction()).assert(hasText("Ciao! Ti scrivo per il tuo annuncio", substring = true))
        }
    }

    @Test fun blockingAfterConfirmationHidesTheComposerUntilUnblocked() {
        startDemo()
        ActivityScenario.launch(MainActivity::class.java).use {
            openChat()
            menu("Blocca utente")
            // Requiring a dialog ancestor targets the confirmation button and not any other
            // "Blocca" node outside the dialog.
            rule.onNode(hasText("Blocca") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
            rule.waitForText("Hai bloccato questo utente", substring = true)
            // While the user is blocked, no text field is present.
            rule.onNode(hasSetTextAction()).assertDoesNotExist()
            rule.onNodeWithText("Sblocca").performClick()
            // Unblocking must bring the composer back, which happens asynchronously.
            rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun anAvatarLeftBeforeItsPhotoArrivesLoadsItWhenShownAgain() {
        startDemo()
        // Stores the profile in the repository before launch, so the URL exists but reaches the
        // composable only later.
        runBlocking { RallyCrewApp.repository.saveProfile(UserProfile(uid = "u9", displayName = "Anna Neri", photoUrl = "https://example.com/anna.jpg")) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val shown = mutableStateOf(true)
            // Replaces the app's content with one Text whose presence in the composition is
            // controlled by the shown state.
            scenario.onActivity { it.setContent { if (shown.value) Text("Foto: " + rememberPhotoUrl("u9")) } }
            // Waits for the exact prefix alone, which is the first composition before any URL has
            // been delivered.
            rule.waitForText("Foto: ")
            shown.value = false
            // Lets the removal be applied before the composable is shown again, so it really
            // leaves and re-enters the composition.
            rule.waitForIdle()
            shown.value = true
            // The fresh composition must now pick up the stored photo URL.
            rule.waitForText("Foto: https://example.com/anna.jpg")
        }
    }

    @Test fun reportingTheChatThanksWithAToast() {
        startDemo()
        ActivityScenario.launch(MainActivity::class.java).use {
            openChat()
            menu("Segnala chat")
            rule.onNodeWithText("Invia segnalazione").performClick()
            // Robolectric's ShadowToast records shown toasts; the poll waits for the latest one to
            // carry the thanks text.
            rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Segnalazione inviata, grazie." }
        }
    }
}
