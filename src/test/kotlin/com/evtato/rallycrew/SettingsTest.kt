/*
 * UI tests of the settings and purchase entries reached from the profile: theme choice, logout and
 * account deletion behind a confirmation dialog, credits, the feedback mail and ad removal. The
 * helpers navigate profile then settings and find dialog buttons. Purchase results are fed
 * straight into Monetization.onPurchasesUpdated, and banners are counted by walking the activity's
 * View tree, since AdView is a classic View outside the Compose semantics.
 */
package com.evtato.rallycrew

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.evtato.rallycrew.monetization.Monetization
import com.evtato.rallycrew.ui.theme.ThemeMode
import com.evtato.rallycrew.ui.theme.ThemePrefs
import com.google.android.gms.ads.AdView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun openProfile() {
        rule.waitForText("Profilo")
        rule.onNode(hasText("Profilo") and hasClickAction()).performClick()
        // The Settings entry marks the profile screen as loaded.
        rule.waitForText("Impostazioni")
    }

    private fun openSettings() {
        openProfile()
        rule.onNodeWithText("Impostazioni").performScrollTo().performClick()
        rule.waitForText("Tema dell'app")
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Only nodes inside a dialog match, which separates the confirm button from the screen button
     * with the same label, such as "Esci".
     */
    private fun confirm(label: String) = rule.onNode(hasText(label) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    @Test fun darkThemeIsChosenAndKept() {
        startDemo()
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            rule.onNodeWithText("Tema dell'app").performClick()
            rule.onNodeWithText("Scuro").performClick()
            rule.waitForIdle()
            // Setting the in-memory mode back to SISTEMA and calling init reloads the stored
            // choice, which proves dark mode was persisted and not only held in memory.
            assertEquals(ThemeMode.SCURO, ThemePrefs.mode.value)
            ThemePrefs.mode.value = ThemeMode.SISTEMA
            ThemePrefs.init(app)
            assertEquals(ThemeMode.SCURO, ThemePrefs.mode.value)
        }
    }

    @Test fun logoutAfterConfirmationReturnsToSignIn() {
        startDemo()
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            click("Esci")
            confirm("Esci")
            rule.waitForText("Password dimenticata?")
        }
    }

    @Test fun deleteAccountAfterConfirmationRemovesTheProfile() {
        startDemo()
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            click("Elimina account")
            confirm("Elimina")
            rule.waitForText("Password dimenticata?")
            // No profile for "me" after deletion means the account data is gone, not only the
            // session.
            assertNull(runBlocking { RallyCrewApp.repository.getProfile("me") })
        }
    }

    @Test fun creditsShowTheDataSources() {
        startDemo()
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            click("Crediti e fonti")
            rule.waitForText("Fonti dei dati")
            rule.onNodeWithText("Rallylink.it").assertExists()
        }
    }

    @Test fun feedbackSendsAMailOnlyWithAMessage() {
        startDemo()
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            click("Feedback e suggerimenti")
            rule.waitForText("Messaggio")
            // Drains the activities started so far, so the later reads see only what Invia starts.
            while (shadowOf(app).nextStartedActivity != null) {} // drops the notification-permission request
            rule.onNodeWithText("Invia").performClick()
            // With an empty message, Invia starts nothing.
            assertNull(shadowOf(app).nextStartedActivity)
            rule.onNodeWithText("Messaggio").performTextInput("Aggiungete le gare in salita")
            rule.onNodeWithText("Invia").performClick()
            val mail = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            // The mail goes to a single fixed recipient, and the body starts with the typed text
            // and ends with the user id line for "me".
            assertEquals("feedback@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
            val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(body.startsWith("Aggiungete le gare in salita") && body.endsWith("ID utente: me"))
        }
    }

    @Test fun removeAdsStaysUnpaidWithoutPlay() {
        startDemo()
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            click("Rimuovi la pubblicità · 1,99 €")
            // With no store to buy from, the purchase shows an unavailable toast and restoring
            // finds nothing.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Acquisto non disponibile"))
            click("Ripristina acquisti")
            rule.waitForIdle()
            assertEquals("Nessun acquisto trovato", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test fun bannerShowsUntilThePurchaseIsOwned() {
        startDemo()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForText("Profilo")
            // One banner is in the view tree before any purchase.
            assertEquals(1, scenario.adViews())
            val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
            // An acknowledged remove_ads purchase in its JSON form, as a successful purchase
            // update would carry it.
            val owned = Purchase("""{"productId":"remove_ads","purchaseState":0,"purchaseToken":"t","acknowledged":true}""", "")
            try {
                // Reporting the owned product through the listener must remove the banner. The
                // finally block reports no purchases, so later tests see no ad removal.
                Monetization.onPurchasesUpdated(ok, listOf(owned))
                rule.waitForIdle()
                assertEquals(0, scenario.adViews())
            } finally {
                Monetization.onPurchasesUpdated(ok, emptyList())
            }
        }
    }

    /**
     * Counts AdView instances recursively from the window's decor view. onActivity runs the walk
     * on the main thread and returns only after it ends, so n is complete when it is returned.
     */
    private fun ActivityScenario<MainActivity>.adViews(): Int {
        var n = 0
        fun count(v: View) {
            if (v is AdView) n++
            if (v is ViewGroup) for (i in 0 until v.childCount) count(v.getChildAt(i))
        }
        onActivity { count(it.window.decorView) }
        return n
    }
}
