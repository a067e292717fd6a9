/*
 * Tests of push notifications and incoming links. The messaging service is driven directly to
 * build chat notifications, which are then read from the shadowed NotificationManager. A chatId
 * extra is checked to survive the sign-in screen, and share links are sent to a running activity
 * through onNewIntent. onNewIntent is called by reflection because it is protected. The open-chat
 * value set on RallyCrewApp is cleared in a finally block so later tests do not start with a chat
 * marked as open.
 */
package com.evtato.rallycrew

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evtato.rallycrew.push.CHANNEL_ID
import com.evtato.rallycrew.push.RallyCrewMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PushTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun chatMessageNotifiesUnlessThatChatIsOpen() {
        val app = ApplicationProvider.getApplicationContext<RallyCrewApp>()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // setupService creates the service through its lifecycle, so onMessageReceived runs on a
        // created instance.
        val service = Robolectric.setupService(RallyCrewMessagingService::class.java)
        val message = RemoteMessage.Builder("rallycrew")
            .setData(mapOf("chatId" to "me_u2", "title" to "Giulia Rossi", "body" to "Mi mandi il programma?")).build()
        service.onMessageReceived(message)
        // single() fails unless this first message produced exactly one notification.
        val n = notifications.allNotifications.single()
        assertEquals(CHANNEL_ID, n.channelId)
        assertEquals("Giulia Rossi", n.extras.getString(Notification.EXTRA_TITLE))
        // The tap intent carries the chatId, so opening the notification leads to that chat.
        assertEquals("me_u2", shadowOf(n.contentIntent).savedIntent.getStringExtra("chatId"))
        // With the same chat marked as open, a second message must not add a notification, so the
        // count stays at one.
        RallyCrewApp.openChatId.value = "me_u2"
        try {
            service.onMessageReceived(message)
            assertEquals(1, notifications.allNotifications.size)
        } finally {
            RallyCrewApp.openChatId.value = null
        }
    }

    @Test fun chatExtraOpensThatChatAfterSignIn() {
        startDemo(signedIn = false)
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("chatId", "me_u2")
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.waitForText("Password dimenticata?")
            // Signing in while the sign-in screen is showing must lead on to the chat named by the
            // extra, which shows its last message.
            startDemo()
            rule.waitForText("Mi mandi il programma?", substring = true)
        }
    }

    @Test fun adLinkOpensTheAdAndAShortLinkChangesNothing() {
        startDemo()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForText("Profilo")
            // A share link with no ad id leaves no pending route, and the current screen stays.
            scenario.onActivity { it.newIntent("https://share-host.example/c") }
            rule.waitForIdle()
            assertNull(RallyCrewApp.pendingRoute.value)
            rule.onNodeWithText("Profilo").assertExists()
            // With an ad id in the path, the same kind of link opens that ad.
            scenario.onActivity { it.newIntent("https://share-host.example/c/a2") }
            rule.waitForText("Libera nel weekend", substring = true)
        }
    }

    /**
     * Reflection reaches the protected onNewIntent and delivers a VIEW intent for the link, as a
     * tap from outside the app would.
     */
    private fun MainActivity.newIntent(link: String) =
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(this, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
}
