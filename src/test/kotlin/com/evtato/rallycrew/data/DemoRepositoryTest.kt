/*
 * Tests of DemoRepository's seeded data and its queries, using the instance RallyCrewApp exposes.
 * Each test writes through the repository, then reads one snapshot from a flow with first(). The
 * assertions name seeded records: event e9 and a followed e1, users u1 to u4 with u4's licence
 * unverified, and two open ads.
 */
package com.evtato.rallycrew.data

import android.app.Activity
import com.evtato.rallycrew.RallyCrewApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * One day in milliseconds. Events and ads are placed in whole days before or after today.
 */
private const val DAY = 86_400_000L

@RunWith(RobolectricTestRunner::class)
class DemoRepositoryTest {
    // The repository RallyCrewApp picks under Robolectric.
    private val repo = RallyCrewApp.repository.also { assertTrue(it is DemoRepository) }
    /**
     * The reference time that every date in these tests is offset from.
     */
    private val today = todayUtcMillis()

    @Test
    fun upcomingEventsOverlapTheWindowSkipCancelledAndSortByStart() = runBlocking {
        repo.saveEvent(RallyEvent(id = "running", name = "In corso", startDate = today - 2 * DAY, endDate = today + DAY))
        repo.saveEvent(RallyEvent(id = "off", name = "Annullata", startDate = today + DAY, endDate = today + DAY, cancelled = true))
        repo.saveEvent(RallyEvent(id = "far", name = "Lontana", startDate = today + 200 * DAY, endDate = today + 201 * DAY))
        // A 90-day window keeps "running", which started two days ago and ends tomorrow. It drops
        // the cancelled event and "far", 200 days ahead. The seeded e9 is listed after "running"
        // because results are sorted by start.
        val ids = repo.observeUpcomingEvents(90).first().map { it.id }
        assertEquals(listOf("running", "e9"), ids)
        assertEquals("In corso", repo.observeEvent("running").first()?.name)
        // Once the event is deleted, its flow emits null.
        repo.deleteEvent("running")
        assertNull(repo.observeEvent("running").first())
    }

    @Test
    fun openAdsLeaveOutClosedAndPastOnesAndSortByRallyDate() = runBlocking {
        repo.createAd(Ad(authorId = "me", rallyName = "Presto", rallyDate = today + 5 * DAY, eventId = "e9"))
        repo.createAd(Ad(authorId = "me", rallyName = "Passato", rallyDate = today - 5 * DAY))
        val open = repo.observeOpenAds().first()
        // The past ad is left out, and "Presto", five days ahead, sorts before the seeded ads by
        // rally date.
        assertEquals(listOf("Presto", "Rally Città di Arezzo", "Rally di Roma Capitale"), open.map { it.rallyName })
        val mine = repo.observeAdsOf("me").first()
        // Your own list also keeps the past ad.
        assertEquals(listOf("Presto", "Passato"), mine.map { it.rallyName })
        val soon = mine.first()
        assertEquals(listOf(soon.id), repo.observeAdsForEvent("e9").first().map { it.id })
        // Closing an ad removes it from the open and per-event lists, but the full list still
        // holds it with open false.
        repo.setAdOpen(soon.id, false)
        assertFalse(repo.observeOpenAds().first().any { it.id == soon.id })
        assertTrue(repo.observeAdsForEvent("e9").first().isEmpty())
        assertFalse(repo.observeAllAds().first().first { it.id == soon.id }.open)
    }

    @Test
    fun followAndBlockToggle() = runBlocking {
        repo.setFollowEvent("e9", true)
        // e1 is followed in the seed, so following e9 gives both.
        assertEquals(setOf("e1", "e9"), repo.observeFollowedEvents().first())
        repo.setFollowEvent("e1", false)
        assertEquals(setOf("e9"), repo.observeFollowedEvents().first())
        repo.setUserBlockedByMe("u3", true)
        assertEquals(BlockState(byMe = true), repo.observeBlock("u3").first())
        repo.setUserBlockedByMe("u3", false)
        // After unblocking, any is false, so neither side blocks the other.
        assertFalse(repo.observeBlock("u3").first().any)
    }

    @Test
    fun chatsOpenOnceCarryTheLastMessageAndClearUnreadOnRead() = runBlocking {
        val id = repo.openChat("u2")
        // Opening the same chat twice returns one id, and the chat list holds it once.
        assertEquals(id, repo.openChat("u2"))
        assertEquals(1, repo.observeChats("me").first().count { it.id == id })
        // The seeded chat with u2 starts with one unread message for "me".
        assertEquals(1, repo.observeChat(id).first()!!.unreadFor("me"))
        repo.sendMessage(id, "  A domani!  ")
        // The message is stored trimmed, and it becomes the chat's last message.
        assertEquals("A domani!", repo.observeChat(id).first()!!.lastMessage)
        assertEquals("A domani!", repo.observeMessages(id).first().last().text)
        repo.markChatRead(id)
        assertEquals(0, repo.observeChat(id).first()!!.unreadFor("me"))
    }

    @Test
    fun phoneCodeMustMatchAndAWrongOneKeepsThePendingNumber() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        repo.startPhoneVerification(activity, "+393331112222")
        // A wrong code fails and leaves no verified phone. The right code is accepted even with
        // spaces around it.
        assertTrue(runCatching { repo.confirmPhoneCode("demo", "000000") }.isFailure)
        assertNull(repo.verificationState().phone)
        repo.confirmPhoneCode("demo", " 123456 ")
        assertEquals("+393331112222", repo.verificationState().phone)
    }

    @Test
    fun profilesKeepSystemFlagsAndLicencesFollowVerification() = runBlocking {
        repo.saveProfile(UserProfile(uid = "u1", displayName = "Marco B.", verified = false))
        // Saving verified = false does not clear the flag, so a profile save cannot change this
        // system field.
        assertTrue(repo.getProfile("u1")!!.verified)
        val licences = repo.observeLicensesToVerify()
        assertEquals(listOf("u4"), licences.first().map { it.uid })
        repo.setLicenseVerified("u4", true)
        assertTrue(licences.first().isEmpty())
        // A map with the legacy ewrcUrl key fills the driver link and leaves the co-driver link
        // unset.
        val old = UserProfile.fromMap("x", mapOf("ewrcUrl" to "https://www.ewrc-results.com/profile/1-x/"))
        assertEquals("https://www.ewrc-results.com/profile/1-x/", old.ewrcDriver.url)
        assertFalse(old.ewrcCodriver.isSet)
    }
}
