/*
 * Robolectric UI tests of how the app starts: onboarding, the sign-in screen and social sign-in.
 * Each test launches MainActivity in its own ActivityScenario inside use, so the activity is
 * closed when the test ends. When a test needs seeded state it calls startDemo before the launch,
 * because the first screen is picked from the tutorial flag and the repository state at start.
 * Progress is checked by waiting for texts to appear, since the screens load asynchronously.
 */
package com.evtato.rallycrew

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evtato.rallycrew.data.NotConfiguredException
import com.evtato.rallycrew.data.SocialAuth
import com.evtato.rallycrew.ui.authErrorMessage
import com.evtato.rallycrew.ui.screens.tutorialDone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OnboardingAuthTest {
    /**
     * An empty rule owns no activity, so each test chooses when MainActivity starts and attaches
     * to it.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun firstStartShowsOnboardingAndSkipLeadsToSignInForGood() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForText("Benvenuto in RallyCrew")
            rule.onNodeWithText("Avanti").performClick()
            rule.waitForText("Le gare")
            rule.onNodeWithText("Salta").performClick()
            // Reaching the forgot-password text proves that Skip left onboarding, and the flag
            // check proves the choice was persisted.
            rule.waitForText("Password dimenticata?")
            assertTrue(tutorialDone(ApplicationProvider.getApplicationContext()))
            // Recreating the activity reads the stored flag again, so onboarding and its Skip
            // button must not come back.
            scenario.recreate()
            rule.waitForText("Password dimenticata?")
            rule.onNodeWithText("Salta").assertDoesNotExist()
        }
    }

    @Test fun passwordResetShowsItsConfirmation() {
        // Signed out and with no profile, the launch lands on the sign-in screen.
        startDemo(signedIn = false, withProfile = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Password dimenticata?")
            rule.onNodeWithText("Email").performTextInput("mario@example.com")
            rule.onNodeWithText("Password dimenticata?").performClick()
            rule.waitForText("Ti abbiamo inviato un'email", substring = true)
        }
    }

    @Test fun googleWithTheEmptyConfigurationIsNotConfigured() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val e = assertThrows(NotConfiguredException::class.java) { runBlocking { SocialAuth.googleCredential(activity) } }
                // runBlocking lets the suspend call run inside assertThrows, and authErrorMessage
                // must turn the resulting NotConfiguredException into this exact user-facing text.
                assertEquals("L'accesso con Google non è ancora stato attivato.", authErrorMessage(e))
            }
        }
    }
}
