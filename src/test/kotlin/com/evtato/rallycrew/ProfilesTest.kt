/*
 * Robolectric UI tests of the profile screens against the demo repository: creating a first
 * profile, editing one, viewing another user, admin actions, phone verification by SMS and
 * Telegram, and changing the cover. Each test calls startDemo before launching MainActivity,
 * sometimes with a route extra that opens a screen directly. Waits go through visible texts
 * because the demo answers after delays. One test swaps in a failing repository with
 * useRepository. Others read Robolectric shadows for toasts, started activities and
 * content-resolver streams.
 */
package com.evtato.rallycrew

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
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
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.util.toJpeg
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Profili: creazione e modifica, profilo altrui e azioni admin, verifica, copertina (demo, "me" admin). */
@RunWith(AndroidJUnit4::class)
class ProfilesTest {
    /**
     * The empty rule attaches to whichever activity launch() starts, with or without a route.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * A route goes in as the "route" string extra, for example "user/u2" to open that user's
     * profile without navigating to it.
     */
    private fun launch(route: String? = null): ActivityScenario<MainActivity> =
        if (route == null) ActivityScenario.launch(MainActivity::class.java)
        else ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("route", route))

    /**
     * The node is scrolled into view inside its scrolling container before the click, for targets
     * below the fold.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Pairing the text with hasClickAction picks the clickable tab out of any other node showing
     * the same word, and the SMS button marks the loaded profile screen.
     */
    private fun openProfile() {
        rule.waitForText("Profilo")
        rule.onNode(hasText("Profilo") and hasClickAction()).performClick()
        rule.waitForText("Verifica con SMS")
    }

    @Test fun firstProfileNeedsNameAndRegionThenOpensHome() {
        // Signed in but with no profile, so the launch stops on the profile-creation form.
        startDemo(withProfile = false)
        launch().use {
            rule.waitForText("Regione *")
            rule.onNodeWithText("Crea il tuo profilo").assertExists()
            rule.onNodeWithText("Regione *").performClick()
            rule.onNodeWithText("Abruzzo").performClick()
            // Senza nome resta sul modulo con l'avviso.
            rule.onNodeWithText("Compila i campi con *.").performScrollTo()
            // With only the region picked, Save stays disabled until the required name is filled
            // too.
            rule.onNodeWithText("Salva").performScrollTo().assertIsNotEnabled()
            rule.onNodeWithText("Nome e cognome *").performScrollTo().performTextInput("Anna Neri")
            click("Salva")
            rule.waitForText("Candidature")
            // The profile is read back from the repository, and !! fails the test if nothing was
            // stored for "me".
            val saved = runBlocking { RallyCrewApp.repository.getProfile("me") }!!
            assertEquals("Anna Neri" to "Abruzzo", saved.displayName to saved.region)
        }
    }

    @Test fun editedBioShowsOnMyProfile() {
        startDemo()
        launch().use {
            openProfile()
            click("Modifica profilo")
            rule.waitForText("Modifica il profilo")
            rule.onNodeWithText("Presentati").performScrollTo().performTextInput("Navigo da dieci anni")
            click("Salva")
            // The SMS button shows again only once Save has returned to the profile screen.
            rule.waitForText("Verifica con SMS")
            rule.onNodeWithText("Navigo da dieci anni").performScrollTo()
        }
    }

    @Test fun otherProfileShowsFactsAndSendsReport() {
        startDemo()
        launch("user/u2").use {
            rule.waitForText("Giulia Rossi")
            // performScrollTo fails when it finds no node, so every listed fact must be on the
            // screen.
            for (t in listOf("Navigatore", "Umbria", "Identità verificata", "Licenza verificata")) rule.onNodeWithText(t).performScrollTo()
            rule.onNodeWithContentDescription("Segnala").performClick()
            rule.onNodeWithText("Invia segnalazione").performClick()
            // The report's only feedback is a toast, so the latest toast text is polled for up to
            // three seconds.
            rule.waitUntil(3_000) { ShadowToast.getTextOfLatestToast() == "Segnalazione inviata, grazie." }
        }
    }

    @Test fun adminConfirmsLicenceAndBlocksUser() {
        startDemo()
        // u4 is the seeded profile with an unverified licence.
        launch("user/u4").use {
            rule.waitForText("Azioni amministratore")
            // Confirming the licence shows its badge. Blocking then swaps in the unblock action
            // and a revoke action for the badge.
            click("Conferma licenza (NAZ D Circuit/Road)")
            rule.waitForText("Licenza verificata")
            click("Blocca utente")
            rule.waitForText("Utente bloccato dagli amministratori")
            rule.onNodeWithText("Sblocca utente").performScrollTo()
            rule.onNodeWithText("Revoca \"Licenza verificata\"").performScrollTo()
        }
    }

    @Test fun aFailedReloadAfterAnAdminActionKeepsTheProfileOnScreen() {
        startDemo()
        val demo = RallyCrewApp.repository
        var failedReads = 0
        // The wrapper passes every call to the demo repository except reads of u4, which it fails
        // with an IOException once u4 is blocked.
        useRepository(object : Repository by demo {
            override suspend fun getProfile(uid: String) =
                if (uid == "u4" && demo.getProfile(uid)!!.blocked) { failedReads++; throw IOException("offline") } else demo.getProfile(uid)
        })
        launch("user/u4").use {
            rule.waitForText("Azioni amministratore")
            click("Blocca utente")
            // Waiting for a failed read makes sure the reload after blocking has run and failed
            // before the name is checked.
            rule.waitUntil(5_000) { failedReads > 0 }
            rule.onNodeWithText("Sara Neri").assertExists()
        }
    }

    @Test fun smsCodeVerifiesPhoneAndWrongCodeShowsError() {
        startDemo()
        launch().use {
            openProfile()
            click("Verifica con SMS")
            // The local number typed here, "333 1234567", is shown after verification as
            // "+393331234567", without the space and with the +39 prefix.
            rule.onNodeWithText("Telefono").performTextInput("333 1234567")
            rule.onNodeWithText("Invia codice").performClick()
            rule.waitForText("Inserisci il codice")
            rule.onNodeWithText("Codice").performTextInput("000000")
            rule.onNodeWithText("Verifica").performClick()
            // The demo rejects 000000 with an error and accepts 123456 on the next try.
            rule.waitForText("Codice non valido", substring = true)
            // Replacing the text, rather than typing again, keeps the wrong code from being added
            // in front of the new one.
            rule.onNodeWithText("Codice").performTextReplacement("123456")
            rule.onNodeWithText("Verifica").performClick()
            rule.waitForText("+393331234567")
        }
    }

    @Test fun telegramOpensBotLinkThenPhoneIsVerified() {
        startDemo()
        launch().use {
            openProfile()
            click("Verifica con Telegram (consigliato)")
            // The limit here is ten seconds, twice the waitForText default.
            rule.waitForText("+393331234567", timeoutMs = 10_000)
            // nextStartedActivity returns null once the queue is empty, which ends the sequence.
            // Only one of the started intents has to point at Telegram's link host.
            val opened = generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.data }.toList()
            assertNotNull(opened.firstOrNull { it.host == "t.me" })
        }
    }

    @Test fun pickedCoverGoesThroughAdjustDialogToUpload() {
        startDemo()
        val uri = Uri.parse("content://com.evtato.rallycrew.test/cover.jpg")
        // A real 600x200 JPEG, so the picked cover decodes like an actual photo.
        val jpeg = Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888).toJpeg()
        // The shadowed content resolver serves these bytes for the uri, as a gallery provider
        // would.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { jpeg.inputStream() }
        launch().use { scenario ->
            openProfile()
            rule.onNodeWithContentDescription("Cambia copertina").performClick()
            scenario.onActivity { a ->
                val sa = shadowOf(a)
                // The permission request may be queued along with the picker, so the first other
                // request is taken as the picker. first throws if there is none.
                val pick = generateSequence { sa.nextStartedActivityForResult }
                    .first { !it.intent.action.orEmpty().contains("REQUEST_PERMISSIONS") }
                // Returning the uri as the picker's result is what opens the adjust dialog.
                sa.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            rule.waitForText("Sposta la copertina")
            rule.onNodeWithText("Conferma").performClick()
            // The header spinner runs while the crop is encoded, uploaded and the profile reloaded.
            rule.waitUntil(5_000) {
                rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
            }
            // The count is checked first, so the latest toast's text is read only when a toast
            // exists.
            assertFalse(ShadowToast.shownToastCount() > 0 && ShadowToast.getTextOfLatestToast().startsWith("Caricamento"))
            // The adjust dialog must have closed after Conferma.
            assertEquals(0, rule.onAllNodes(hasText("Sposta la copertina")).fetchSemanticsNodes().size)
        }
    }
}
