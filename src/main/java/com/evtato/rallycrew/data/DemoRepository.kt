/*
 * An in-memory Repository that keeps every piece of app state in local MutableStateFlows and a
 * plain profile map, so screens that collect its flows update as soon as a write lands. Signing in
 * always sets the user id to "me", and most writes (ads, chats, blocks, follows, deletion) are
 * keyed to that id. Profiles sit in a mutable map that cannot be observed, so writers bump the
 * profilesChanged counter, and observeLicensesToVerify re-reads the map on each bump. The sample
 * chat is seeded lazily by the first call to observeChats, observeMessages or openChat.
 * Verification state is kept in plain fields that the suspend verification calls advance in order.
 */
package com.evtato.rallycrew.data

import android.app.Activity
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.OAuthProvider
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Implementazione in-memory con dati di esempio in italiano, senza Firebase.
 * Niente auth: "entri" come me.
 */
class DemoRepository : Repository {

    /**
     * Always true, so callers can tell this implementation from a real backend.
     */
    override val isDemo = true

    // Stato auth
    private val uid = MutableStateFlow<String?>(null)
    /**
     * Null until signIn, and set back to null by signOut and deleteAccount.
     */
    override val currentUserId: StateFlow<String?> = uid.asStateFlow()
    /**
     * The trimmed email from the last signIn, or null before any sign-in.
     */
    override val currentEmail: String? get() = email
    /**
     * Always null, because no display name is tracked for the signed-in user.
     */
    override val currentDisplayName: String? = null

    // Profili seed
    private val profiles = mutableMapOf<String, UserProfile>()
    // Incrementato a ogni modifica dei profili, cosi' le licenze da verificare si aggiornano.
    private val profilesChanged = MutableStateFlow(0)

    // Stato delle verifiche (email e telefono)
    private var email: String? = null
    /**
     * Set only by confirmPhoneCode or by the delayed task in startTelegramVerification.
     */
    private var phone: String? = null
    /**
     * Holds the number from startPhoneVerification until confirmPhoneCode copies it into phone.
     */
    private var pendingPhone: String? = null
    /**
     * Becomes true as soon as sendEmailVerification runs; nothing ever sets it back to false.
     */
    private var emailOk = false

    // Annunci seed
    private val ads = MutableStateFlow<List<Ad>>(emptyList())

    // Telefono verificato via bot Telegram (simulato).
    private val demoPhone = MutableStateFlow<String?>(null)

    /**
     * Runs before the properties declared below it are initialized, so it must touch only
     * profiles, ads and the fields above; reading chats or demoEvents here would find them still
     * null.
     */
    init {
        // In the license list, u1 and u2 are left out because licenseVerified is true, and u3 is
        // left out because its licenseType is blank.
        profiles["u1"] = UserProfile(
            uid = "u1", displayName = "Marco Bianchi", role = Role.PILOTA,
            region = "Toscana", yearsExperience = 6, racesCount = 38,
            categories = "Rally 4, R2B", bio = "Corro con una Peugeot 208 Rally 4. Cerco navigatore costante per la Coppa Rally di Zona.",
            licenseType = "Licenza C nazionale", phone = "3331234567",
            email = "marco@example.com",
            verified = true, licenseVerified = true, blocked = false,
            ewrcDriver = EwrcLink("https://www.ewrc-results.com/profile/0-demo/", 38, 2019),
        )
        profiles["u2"] = UserProfile(
            uid = "u2", displayName = "Giulia Rossi", role = Role.NAVIGATORE,
            region = "Umbria", yearsExperience = 4, racesCount = 27,
            categories = "R5, Rally 4, storiche", bio = "Navigatrice con esperienza su asfalto e terra. Disponibile anche per gare fuori regione, ho la valigia pronta!",
            licenseType = "Licenza D nazionale", phone = "3407654321",
            email = "giulia@example.com",
            verified = true, licenseVerified = true, blocked = false,
            ewrcCodriver = EwrcLink("https://www.ewrc-results.com/coprofile/0-demo/", 27, 2021),
        )
        profiles["u3"] = UserProfile(
            uid = "u3", displayName = "Luca Verdi", role = Role.NAVIGATORE,
            region = "Lazio", yearsExperience = 1, racesCount = 5,
            categories = "N2, Rally 5", bio = "Giovane navigatore, cerco occasioni per fare esperienza.",
            licenseType = "", phone = "",
            email = "luca@example.com",
        )
        // Sara: niente email verificata e niente telefono.
        profiles["u4"] = UserProfile(
            uid = "u4", displayName = "Sara Neri", role = Role.NAVIGATORE,
            region = "Toscana", yearsExperience = 2, racesCount = 9,
            categories = "Rally 4", bio = "Disponibile per il Brunello.",
            licenseType = "NAZ D Circuit/Road",
        )

        val today = todayUtcMillis()
        val dBrunello = utcDay(2026, 11, 26)
        // The L suffix keeps the product in Long; 40 days is 3_456_000_000 ms, which would
        // overflow Int arithmetic.
        val dArezzo = today + 40 * 86_400_000L          // futura
        // Seed ads take createdAt values 1 to 4, which are far below any real timestamp that
        // createAd assigns. a1 and a4 share eventId "e1" and the same date.
        ads.value = listOf(
            Ad("a1", "u1", "Marco Bianchi", Role.PILOTA, AdType.CERCO_NAVIGATORE,
                "Rally del Brunello", dBrunello,
                "Toscana", "Rally 4",
                "Ricognizioni giovedì e venerdì. Spese di vitto e alloggio coperte.",
                eventId = "e1", open = true, createdAt = 1),
            Ad("a2", "u2", "Giulia Rossi", Role.NAVIGATORE, AdType.NAVIGATORE_DISPONIBILE,
                "Rally Città di Arezzo", dArezzo,
                "Toscana", "Qualsiasi", "Libera nel weekend, disponibile anche come apripista.",
                open = true, createdAt = 2),
            // Annuncio ganciato all'evento demo "Rally del Brunello": ABBINAMENTO per l'annuncio a1.
            Ad("a4", "u4", "Sara Neri", Role.NAVIGATORE, AdType.NAVIGATORE_DISPONIBILE,
                "Rally del Brunello", dBrunello,
                "Toscana", "Rally 4 / Rally 5",
                "Libera tutto il weekend, ho già fatto le ricognizioni lo scorso anno.",
                eventId = "e1", open = true, createdAt = 4),
            // Annuncio senza rally associato (generico).
            Ad("a3", "u3", "Luca Verdi", Role.NAVIGATORE, AdType.NAVIGATORE_DISPONIBILE,
                "Rally di Roma Capitale", today + 70 * 86_400_000L,
                "Lazio", "Rally 5 / N2", "Prima esperienza in un rally nazionale, ho fatto 5 gare regionali.",
                open = true, createdAt = 3),
        )

    }

    // Chat in-memory con stato REATTIVO (cosi' la lista si aggiorna da sola come su Firestore).
    private val chats = MutableStateFlow<List<Chat>>(emptyList())
    /**
     * Maps a chat id to its messages in send order; the map is replaced, never mutated in place.
     */
    private val messages = MutableStateFlow<Map<String, List<ChatMessage>>>(emptyMap())

    // Utenti bloccati dall'utente corrente (in-memory, il toggle si riflette in tempo reale).
    private val blocked = MutableStateFlow<Set<String>>(emptySet())

    // Eventi seguiti dall'utente corrente (alert). Seed: segue l'evento demo e1 ("Rally del Brunello").
    private val followed = MutableStateFlow(setOf("e1"))

    /**
     * Seed events get ids from their position, so the first becomes "e0" and the second "e1". Two
     * more events with fixed ids are then appended.
     */
    private val demoEvents = MutableStateFlow(
        SEED_EVENTS.mapIndexed { i, e -> e.copy(id = "e$i") } + listOf(
            RallyEvent("e9", "Rally di prova invernale", todayUtcMillis() + 40 * 86_400_000L,
                todayUtcMillis() + 41 * 86_400_000L, "Umbria", "Gubbio (PG)", "Coppa Rally di Zona 6", "Asfalto"),
            // Evento con collegamento e categoria FIA.
            RallyEvent("e10", "Rally Storico del Brunello", utcDay(2026, 11, 29), utcDay(2026, 11, 29),
                "Toscana", "Siena (SI)", "CIRTS",
                source = "rallylink", category = "storiche"),
        )
    )
    /**
     * Timestamps are relative to construction time: 2 hours earlier (7_200_000 ms) and 24 hours
     * earlier.
     */
    private val demoReports = MutableStateFlow(listOf(
        Report("r1", "u2", "ad", "a3", "Spam o pubblicità", System.currentTimeMillis() - 2 * 3600_000L),
        Report("r2", "u1", "user", "u3", "Profilo o annuncio falso", System.currentTimeMillis() - 24 * 3600_000L),
    ))

    /**
     * The password is ignored, and any email signs in as the single user "me".
     */
    override suspend fun signIn(email: String, password: String) {
        delay(300)
        this.email = email.trim(); uid.value = "me"
    }
    /**
     * Both federated paths ignore their arguments and sign in with a fixed demo email.
     */
    override suspend fun signInWithCredential(credential: AuthCredential) = signIn("demo@example.com", "")
    override suspend fun signInWithProvider(activity: Activity, provider: OAuthProvider) = signIn("demo@example.com", "")
    override suspend fun signUp(email: String, password: String) = signIn(email, password)
    override suspend fun resetPassword(email: String) { delay(200) }
    override suspend fun signOut() { uid.value = null }
    /**
     * Removes only the ads and the profile of "me"; chats, messages, blocks and follows stay. The
     * counter bump makes the license list re-read the map before the user is signed out.
     */
    override suspend fun deleteAccount() {
        ads.update { it.filter { ad -> ad.authorId != "me" } }
        profiles.remove("me")
        profilesChanged.update { it + 1 }
        uid.value = null
    }

    // --- Verifiche (demo simulata: il telefono necessita lo stesso codice fisso 123456) ---
    override suspend fun verificationState() =
        VerificationState(email, emailOk, phone)

    /**
     * Marks the email verified after a short delay, without any confirmation step.
     */
    override suspend fun sendEmailVerification() { delay(300); emailOk = true }

    override suspend fun startPhoneVerification(activity: Activity, phoneE164: String):
            PhoneVerificationStart {
        // The returned verification id is never checked by confirmPhoneCode.
        delay(400); pendingPhone = phoneE164
        return PhoneVerificationStart.CodeSent("demo")
    }

    /**
     * verificationId is ignored; only the trimmed code must match.
     */
    override suspend fun confirmPhoneCode(verificationId: String, code: String) {
        delay(300)
        // error throws IllegalStateException, which leaves phone unchanged.
        if (code.trim() != "123456") error("Codice non valido (in demo usa 123456)")
        // If startPhoneVerification was never called, this stores null.
        phone = pendingPhone
    }

    /**
     * Returns the link at once, while a detached coroutine sets phone about 3 s later and
     * publishes it through demoPhone, so callers must observe that flow rather than read state
     * right after the call.
     */
    override suspend fun startTelegramVerification(): String {
        // Nella demo simuliamo: il "bot" conferma dopo qualche secondo (il profilo passa
        // a "verificato" come farebbe il webhook sul backend quando premi Start).
        GlobalScope.launch {
            delay(3000)
            phone = "+393331234567"
            demoPhone.value = phone
        }
        return "https://t.me/RallyCrewBot?start=demo"
    }

    /**
     * The uid argument is ignored, and every caller shares the one flow.
     */
    override fun observeVerifiedPhone(uid: String?): Flow<String?> = demoPhone

    /**
     * Copies the completeness flag into the "me" profile when one exists. It does not bump
     * profilesChanged.
     */
    override suspend fun syncVerifiedBadge(): VerificationState {
        val s = verificationState()
        profiles["me"]?.let { profiles["me"] = it.copy(verified = s.complete) }
        return s
    }

    /**
     * Stubs: the uploads return an empty string and the image source is null.
     */
    override suspend fun registerPushToken(token: String) = Unit
    override suspend fun uploadProfileImage(kind: String, jpeg: ByteArray, source: ByteArray?): String = ""
    override suspend fun loadProfileImageSource(kind: String): ByteArray? = null
    override suspend fun syncCalendarNow(): String { delay(800); return "Calendario aggiornato (demo)." }

    // --- Eventi ---
    override fun observeUpcomingEvents(days: Int): Flow<List<RallyEvent>> {
        // The window runs from min to days later; for days = 30, max = min + 2_592_000_000 ms.
        val min = todayUtcMillis()
        val max = min + days * 86_400_000L
        return DemoRepositoryObserveUpcomingEventsFlow(demoEvents, min, max)
    }
    override fun observeEvent(id: String): Flow<RallyEvent?> = DemoRepositoryObserveEventFlow(demoEvents, id)
    override fun observeAdsForEvent(eventId: String): Flow<List<Ad>> = AdsForEventFlow(ads, eventId)

    override fun newEventId(): String = UUID.randomUUID().toString()
    /**
     * Works as an upsert: a blank id gets a fresh UUID, any event with the same id is dropped, and
     * the new one is appended, so an edited event moves to the end.
     */
    override suspend fun saveEvent(event: RallyEvent) {
        val e = event.copy(id = event.id.ifBlank { newEventId() })
        demoEvents.update { list -> list.filter { it.id != e.id } + e }
    }
    override suspend fun deleteEvent(id: String) {
        demoEvents.update { list -> list.filter { it.id != id } }
    }
    override suspend fun uploadEventLogo(eventId: String, jpeg: ByteArray): String = ""

    // --- Admin ---
    override fun observeIsAdmin(uid: String?): Flow<Boolean> = MutableStateFlow(uid == "me")
    override fun observeReports(): Flow<List<Report>> = demoReports
    override suspend fun setReportResolved(id: String, resolved: Boolean) {
        // An unknown id leaves the list unchanged, though the update still runs.
        demoReports.update { list -> list.map { if (it.id == id) it.copy(resolved = resolved) else it } }
    }
    /**
     * Each counter emission re-reads the map at that moment, keeps profiles with a non-blank
     * license that is not yet verified, and sorts them with the comparator.
     */
    override fun observeLicensesToVerify(): Flow<List<UserProfile>> = profilesChanged.map {
        profiles.values.filter { it.licenseType.isNotBlank() && !it.licenseVerified }.sortedWith(LicensesToVerifyByDisplayName())
    }
    override suspend fun setLicenseVerified(uid: String, verified: Boolean) {
        profiles[uid]?.let { profiles[uid] = it.copy(licenseVerified = verified) }
        profilesChanged.update { it + 1 }
    }
    /**
     * Does not bump profilesChanged, so open license lists do not re-read the map for this change.
     */
    override suspend fun setBlocked(uid: String, blocked: Boolean) {
        profiles[uid]?.let { profiles[uid] = it.copy(blocked = blocked) }
    }
    override fun observeAllAds(): Flow<List<Ad>> = ads

    /**
     * byOther is always false because only the current user's block set is kept.
     */
    override fun observeBlock(otherUid: String): Flow<BlockState> = BlockFlow(blocked, otherUid)
    override suspend fun setUserBlockedByMe(otherUid: String, blocked: Boolean) {
        // Set semantics make repeated blocks or unblocks harmless.
        this.blocked.update { if (blocked) it + otherUid else it - otherUid }
    }

    override fun observeFollowedEvents(): Flow<Set<String>> = followed
    override suspend fun setFollowEvent(eventId: String, follow: Boolean) {
        // Following an event that is already followed changes nothing.
        followed.update { if (follow) it + eventId else it - eventId }
    }

    private fun seedChat() {
        // This guard makes seeding idempotent: once any chat exists, nothing is reseeded, even
        // after the chats change.
        if (chats.value.isNotEmpty()) return
        val id = Chat.idFor("me", "u2")
        val now = System.currentTimeMillis()
        val msgs = listOf(
            ChatMessage("m1", "me", "Ciao Giulia! Ho visto che sei disponibile per il Rally Città di Arezzo.", now - 3_600_000),
            ChatMessage("m2", "u2", "Ciao! Sì, sono libera quel weekend. Che vettura avete?", now - 3_000_000),
            ChatMessage("m3", "me", "Peugeot 208 Rally 4. Ricognizioni giovedì e venerdì, spese coperte.", now - 2_400_000),
            ChatMessage("m4", "u2", "Perfetto, per me va benissimo. Mi mandi il programma?", now - 600_000),
        )
        // Messages are spaced from 60 to 10 minutes before now, and the last one comes from u2.
        messages.value = mapOf(id to msgs)
        // The summary mirrors the last message, so lastAt is now - 600_000. The unread count of 1
        // for "me" matches that one reply, and u2's readAt of now - 500_000 falls after every
        // message.
        chats.value = listOf(Chat(id, listOf("me", "u2"), mapOf("me" to "Tu", "u2" to "Giulia Rossi"),
            lastMessage = msgs.last().text, lastSenderId = "u2", lastAt = msgs.last().createdAt,
            unread = mapOf("me" to 1, "u2" to 0),
            readAt = mapOf("u2" to now - 500_000)))
    }

    override fun observeChats(uid: String): Flow<List<Chat>> {
        seedChat()
        return ChatsFlow(chats)
    }
    override fun observeChat(chatId: String): Flow<Chat?> = ChatFlow(chats, chatId)
    override fun observeMessages(chatId: String): Flow<List<ChatMessage>> {
        seedChat()
        return DemoRepositoryObserveMessagesFlow(messages, chatId)
    }

    /**
     * The seed runs first, so opening the chat with u2 returns the seeded one instead of adding a
     * duplicate.
     */
    override suspend fun openChat(otherUid: String): String {
        seedChat()
        val id = Chat.idFor("me", otherUid)
        if (chats.value.any { it.id == id }) return id
        // A profile that is missing falls back to the name "Utente".
        chats.update { it + Chat(id, listOf("me", otherUid),
            mapOf("me" to "Tu", otherUid to (profiles[otherUid]?.displayName ?: "Utente"))) }
        return id
    }

    override suspend fun sendMessage(chatId: String, text: String) {
        val now = System.currentTimeMillis()
        val msg = ChatMessage(UUID.randomUUID().toString(), "me", text.trim(), now)
        // Creates the message list when the chat id has no entry yet.
        messages.update { it + (chatId to ((it[chatId] ?: emptyList()) + msg)) }
        // Only the matching chat's summary changes; unread counts stay as they were.
        chats.update { list -> list.map {
            if (it.id == chatId) it.copy(lastMessage = msg.text, lastSenderId = "me", lastAt = now) else it
        } }
    }

    override suspend fun markChatRead(chatId: String) {
        chats.update { list -> list.map {
            // Adding the pair overwrites the existing count for "me" in the unread map.
            if (it.id == chatId) it.copy(unread = it.unread + ("me" to 0)) else it
        } }
    }

    override suspend fun sendImage(chatId: String, jpeg: ByteArray) { /* demo: non gestita */ }

    /**
     * Returns null for an unknown uid after the delay.
     */
    override suspend fun getProfile(uid: String): UserProfile? { delay(150); return profiles[uid] }

    /**
     * The stored flag is kept, so a brand-new profile starts unverified whatever the caller passes
     * in.
     */
    override suspend fun saveProfile(profile: UserProfile) {
        // Il badge lo imposta solo il sistema, mai l'utente.
        profiles[profile.uid] = profile.copy(verified = profiles[profile.uid]?.verified ?: false)
        profilesChanged.update { it + 1 }
    }

    override fun observeOpenAds(): Flow<List<Ad>> = DemoRepositoryObserveOpenAdsFlow(ads)

    override fun observeAdsOf(uid: String): Flow<List<Ad>> = AdsOfFlow(ads, uid)

    /**
     * Reads the current snapshot and returns the first ad with that id, or null.
     */
    override suspend fun getAd(id: String): Ad? = ads.value.find { it.id == id }

    override suspend fun createAd(ad: Ad) {
        // The caller's id and createdAt are always replaced. Seed ads use createdAt 1–4.
        ads.update { it + ad.copy(id = UUID.randomUUID().toString(), createdAt = System.currentTimeMillis()) }
    }

    /**
     * An unknown id is a no-op.
     */
    override suspend fun setAdOpen(id: String, open: Boolean) {
        ads.update { list -> list.map { if (it.id == id) it.copy(open = open) else it } }
    }

    override suspend fun deleteAd(id: String) {
        ads.update { list -> list.filter { it.id != id } }
    }

    /**
     * Waits briefly and discards the report; demoReports never grows.
     */
    override suspend fun report(targetType: String, targetId: String, reason: String) { delay(200) }
}
