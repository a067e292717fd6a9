/*
 * Tests FirebaseRepository against the Firebase Auth, Firestore and Storage instances of the test
 * process. Data written by one test stays visible to the others. newUser signs up a unique
 * account, saves its profile and remembers its email, so signInAs can switch between users for the
 * checks made from the other side. Stored documents and files are also read directly through db
 * and FirebaseStorage, to confirm what the repository wrote.
 */
package com.evtato.rallycrew.data

import com.evtato.rallycrew.BuildConfig
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.yield
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val DAY = 86_400_000L
private const val PASSWORD = "segreta"

/** FirebaseRepository on the stand-ins of stubs/ (one store per process: each test makes its own users). */
@RunWith(RobolectricTestRunner::class)
class FirebaseRepositoryTest {
    /**
     * A new repository for each test instance, while db gives direct access to the documents it
     * writes.
     */
    private val repo = FirebaseRepository()
    private val db = FirebaseFirestore.getInstance()
    private val today = todayUtcMillis()
    /**
     * Maps each uid to its email, so signInAs can sign back in with the shared password.
     */
    private val emails = mutableMapOf<String, String>()

    /** Signs up a new account with a profile named [name] and stays signed in; returns its uid. */
    private suspend fun newUser(name: String): String {
        // nanoTime keeps each email unique inside the process-wide store, e.g.
        // "max.<nanos>@example.com".
        val email = "${name.lowercase()}.${System.nanoTime()}@example.com"
        repo.signUp(email, PASSWORD)
        // signUp leaves the new user signed in, so currentUserId holds its uid.
        val uid = repo.currentUserId.value!!
        emails[uid] = email
        repo.saveProfile(UserProfile(uid = uid, displayName = name))
        return uid
    }

    private suspend fun signInAs(uid: String) = repo.signIn(emails.getValue(uid), PASSWORD)

    @Test
    fun signUpThenSignInAndAWrongPasswordFails() = runBlocking {
        val email = "anna.${System.nanoTime()}@example.com"
        repo.signUp(email, PASSWORD)
        val uid = repo.currentUserId.value
        assertEquals(email, repo.currentEmail)
        repo.signOut()
        assertNull(repo.currentUserId.value)
        // A wrong password raises the invalid-credentials exception and leaves no one signed in.
        assertTrue(runCatching { repo.signIn(email, "sbagliata") }.exceptionOrNull() is FirebaseAuthInvalidCredentialsException)
        assertNull(repo.currentUserId.value)
        repo.signIn(email, PASSWORD)
        assertEquals(uid, repo.currentUserId.value)
    }

    @Test
    fun profileIsSavedAndReadBack() = runBlocking {
        val uid = newUser("Bruno")
        repo.saveProfile(UserProfile(uid = uid, displayName = "Bruno B.", role = Role.PILOTA, region = "Toscana"))
        val p = repo.getProfile(uid)!!
        assertEquals(listOf("Bruno B.", "Toscana"), listOf(p.displayName, p.region))
        assertEquals(Role.PILOTA, p.role)
        assertNull(repo.getProfile("nobody"))
    }

    @Test
    fun adIsListedClosedAndDeleted() = runBlocking {
        val uid = newUser("Carla")
        repo.createAd(Ad(authorId = uid, rallyName = "Tardi", rallyDate = today + 9 * DAY))
        repo.createAd(Ad(authorId = uid, rallyName = "Presto", rallyDate = today + 5 * DAY, eventId = "ev-$uid"))
        repo.createAd(Ad(authorId = uid, rallyName = "Passato", rallyDate = today - DAY))
        val mine = repo.observeAdsOf(uid).first()
        // Your own ads include the past one. The open list drops it and orders the rest by rally
        // date, "Presto" (+5 days) before "Tardi" (+9).
        assertEquals(listOf("Tardi", "Presto", "Passato"), mine.map { it.rallyName })
        assertEquals(listOf("Presto", "Tardi"), repo.observeOpenAds().first().filter { it.authorId == uid }.map { it.rallyName })
        // The second ad, "Presto", is the one with an event id.
        val ad = mine[1]
        assertEquals(listOf(ad.id), repo.observeAdsForEvent("ev-$uid").first().map { it.id })
        repo.setAdOpen(ad.id, false)
        assertFalse(repo.observeOpenAds().first().any { it.id == ad.id })
        assertFalse(repo.observeAllAds().first().first { it.id == ad.id }.open)
        repo.deleteAd(ad.id)
        assertNull(repo.getAd(ad.id))
    }

    @Test
    fun upcomingEventsListThoseNotOverNorCancelled() = runBlocking {
        repo.saveEvent(RallyEvent(id = "running", startDate = today - 2 * DAY, endDate = today + DAY))
        repo.saveEvent(RallyEvent(id = "cancelled", startDate = today + DAY, endDate = today + DAY, cancelled = true))
        repo.saveEvent(RallyEvent(id = "over", startDate = today - 3 * DAY, endDate = today - DAY))
        repo.saveEvent(RallyEvent(id = "far", startDate = today + 200 * DAY, endDate = today + 201 * DAY))
        // "over" ended yesterday, "cancelled" is cancelled and "far" lies past the 90-day window,
        // so only "running" remains. The exact-list check depends on no other test saving events
        // in this window.
        assertEquals(listOf("running"), repo.observeUpcomingEvents(90).first().map { it.id })
    }

    @Test
    fun followAndUnfollowEvents() = runBlocking {
        // Follows are stored per user, so a fresh user starts with none.
        newUser("Dario")
        repo.setFollowEvent("e1", true)
        repo.setFollowEvent("e2", true)
        assertEquals(setOf("e1", "e2"), repo.observeFollowedEvents().first())
        repo.setFollowEvent("e1", false)
        assertEquals(setOf("e2"), repo.observeFollowedEvents().first())
    }

    @Test
    fun blockIsSeenFromBothSides() = runBlocking {
        val elena = newUser("Elena")
        val fabio = newUser("Fabio")
        // The second user, still signed in from newUser, blocks the first.
        repo.setUserBlockedByMe(elena, true)
        // Each side's listener emits once: the second emission holds both.
        assertEquals(BlockState(byMe = true), repo.observeBlock(elena).take(2).last())
        // Signing in as the blocked user shows the same block as byOther.
        signInAs(elena)
        assertEquals(BlockState(byOther = true), repo.observeBlock(fabio).take(2).last())
        signInAs(fabio)
        repo.setUserBlockedByMe(elena, false)
        // An empty BlockState means that neither side blocks the other.
        assertEquals(BlockState(), repo.observeBlock(elena).take(2).last())
    }

    @Test
    fun chatMessagesImagesAndUnreadCount() = runBlocking {
        val gina = newUser("Gina")
        val ugo = newUser("Ugo")
        // The current user opens a chat with the other user, and its id is the one Chat.idFor
        // gives for the two uids.
        val chatId = repo.openChat(gina)
        assertEquals(Chat.idFor(gina, ugo), chatId)
        val seen = mutableListOf<Chat?>()
        // UNDISPATCHED runs the collector at once, up to its first suspension, on runBlocking's
        // single thread.
        val live = launch(start = CoroutineStart.UNDISPATCHED) { repo.observeChat(chatId).collect { seen += it } }
        yield()   // the listener is registered before the writes, so it hears them
        repo.sendMessage(chatId, "  Ciao!  ")
        repo.sendImage(chatId, byteArrayOf(1, 2, 3))
        // A second yield lets the listener deliver the writes before it is cancelled.
        yield()
        live.cancel()
        val chat = seen.last()!!
        // Both messages count as unread for the recipient. otherName gives each side the other
        // user's profile name.
        assertEquals(2, chat.unreadFor(gina))
        assertEquals(listOf("Gina", "Ugo"), listOf(chat.otherName(ugo), chat.otherName(gina)))
        val messages = repo.observeMessages(chatId).first()
        // The image message has empty text. Its bytes are stored under the chat's folder, named by
        // the message id.
        assertEquals(listOf("Ciao!", ""), messages.map { it.text })
        val image = FirebaseStorage.getInstance().reference.child("chats/$chatId/${messages[1].id}.jpg")
        // getBytes takes a size limit, here 100 bytes, well above the 3 stored.
        assertArrayEquals(byteArrayOf(1, 2, 3), image.getBytes(100).await())
        assertEquals(image.downloadUrl.await().toString(), messages[1].imageUrl)
        signInAs(gina)
        // Marking the chat read as the recipient resets their count and stamps a positive readAt.
        repo.markChatRead(chatId)
        val read = repo.observeChat(chatId).first()!!
        assertEquals(0, read.unreadFor(gina))
        assertTrue(read.readAt.getValue(gina) > 0)
        assertEquals(listOf(chatId), repo.observeChats(gina).first().map { it.id })
    }

    @Test
    fun reportIsListedAndResolved() = runBlocking {
        val uid = newUser("Ivo")
        repo.report("ad", "ad-$uid", "Spam")
        val report = repo.observeReports().first().first { it.targetId == "ad-$uid" }
        // The report records who filed it and the reason, and it starts unresolved.
        assertEquals(listOf(uid, "Spam"), listOf(report.reporterId, report.reason))
        assertFalse(report.resolved)
        repo.setReportResolved(report.id, true)
        assertTrue(repo.observeReports().first().first { it.id == report.id }.resolved)
    }

    @Test
    fun profileImageUploadKeepsTheSourceAndSetsThePhotoUrl() = runBlocking {
        val uid = newUser("Lia")
        // A new profile has an empty photoUrl until an image is uploaded.
        assertEquals("", repo.getProfile(uid)!!.photoUrl)
        // The upload stores the image and its source bytes separately, and writes the returned url
        // into the profile. A kind with no upload has no source.
        val url = repo.uploadProfileImage("avatar", byteArrayOf(9), source = byteArrayOf(7, 7))
        assertEquals(url, repo.getProfile(uid)!!.photoUrl)
        assertArrayEquals(byteArrayOf(7, 7), repo.loadProfileImageSource("avatar"))
        assertNull(repo.loadProfileImageSource("cover"))
    }

    @Test
    fun pushTokenIsStoredOnce() = runBlocking {
        val uid = newUser("Max")
        repo.registerPushToken("t1")
        repo.registerPushToken("t1")
        repo.registerPushToken("t2")
        // Registering a token twice stores it once, and the list keeps the order of first
        // registration.
        assertEquals(listOf("t1", "t2"), db.collection("tokens").document(uid).get().await().data!!["tokens"])
    }

    @Test
    fun telegramVerificationLinkNamesTheBotAndStoresItsCode() = runBlocking {
        val uid = newUser("Nino")
        val link = repo.startTelegramVerification()
        // The link is passed as the assertion message, so a failure prints it.
        assertTrue(link, link.startsWith("https://t.me/${BuildConfig.TELEGRAM_BOT}?start="))
        val code = link.substringAfter("start=")
        // The code after start= is a phoneCodes document id that holds the requesting uid.
        assertEquals(uid, db.collection("phoneCodes").document(code).get().await().getString("uid"))
    }

    @Test
    fun deleteAccountRemovesAdsProfileAndSignsOut() = runBlocking {
        val uid = newUser("Olga")
        repo.createAd(Ad(authorId = uid, rallyName = "Mio", rallyDate = today + DAY))
        // Deleting the account removes the user's ads and profile and signs out, after which the
        // old credentials no longer sign in.
        repo.deleteAccount()
        assertNull(repo.currentUserId.value)
        assertNull(repo.getProfile(uid))
        assertTrue(repo.observeAllAds().first().none { it.authorId == uid })
        assertTrue(runCatching { signInAs(uid) }.isFailure)
    }
}
