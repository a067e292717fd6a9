/*
 * Starts the app as a normal launch does, with no startDemo, so it begins on onboarding. One test
 * prints every visible text and saves a screenshot of that first screen. The other walks through
 * onboarding, sign-in and the first profile to the home tabs.
 */
package com.evtato.rallycrew

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The app as the manifest starts it (RallyCrewApp, MainActivity), in the demo. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    /**
     * This rule launches MainActivity itself before each test, so no demo state can be seeded
     * beforehand.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** The README's start command: what the first screen shows, printed and saved as target/start.png. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun theAppStartsOnItsOnboarding() {
        rule.waitForText("Benvenuto in RallyCrew")
        // The unmerged tree lists each child's text separately instead of folding it into the
        // parent's merged text.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("RallyCrew on screen: " + texts.joinToString(" | "))
        // The folder is made first, relative to the working directory, because writing the file
        // fails without it.
        File("target").mkdirs()
        File("target/start.png").outputStream().use {
            // For PNG the quality argument has no effect, since the format is lossless.
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Screenshot: " + File("target/start.png").absolutePath)
    }

    @Test fun onboardingThenSignInThenFirstProfileLeadToTheHomeTabs() {
        rule.waitForText("Salta")
        rule.onNodeWithText("Salta").performClick()
        rule.waitForText("Password dimenticata?")
        rule.onNodeWithText("Email").performTextInput("mario@example.com")
        rule.onNodeWithText("Password").performTextInput("segreta")
        // hasClickAction picks the button among nodes showing "Accedi".
        rule.onNode(hasText("Accedi") and hasClickAction()).performClick()
        // A fresh account has no profile, so sign-in leads to the profile form.
        rule.waitForText("Nome e cognome *")
        rule.onNodeWithText("Nome e cognome *").performTextInput("Mario Rossi")
        rule.onNodeWithText("Regione *").performClick()
        rule.onNodeWithText("Abruzzo").performClick()
        rule.onNodeWithText("Salva").performScrollTo().performClick()
        rule.waitForText("Candidature")
        // Each home tab must exist as a clickable node.
        for (tab in listOf("Gare", "Messaggi", "Profilo")) rule.onNode(hasText(tab) and hasClickAction()).assertExists()
    }
}
