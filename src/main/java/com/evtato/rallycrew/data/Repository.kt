package com.evtato.rallycrew.data

import android.app.Activity
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.OAuthProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Contratto dati dell'app.
 * I flussi sono reattivi (aggiornano la UI in tempo reale).
 */
interface Repository {
    val isDemo: Boolean
    val currentUserId: StateFlow<String?>
    /** Email/nome dell'utente loggato; null se assenti. */
    val currentEmail: String?
    val currentDisplayName: String?

    // Autenticazione
    suspend fun signIn(email: String, password: String)
    suspend fun signUp(email: String, password: String)
    suspend fun signOut()
    suspend fun resetPassword(email: String)
    suspend fun sendEmailVerification()
    /**
     * Provider sign-in needs an Activity to run its flow from.
     */
    suspend fun signInWithProvider(activity: Activity, provider: OAuthProvider)

    /** Login/registrazione con una credenziale SSO pronta (es. Google via Credential Manager). */
    suspend fun signInWithCredential(credential: AuthCredential)
    /** Cancella l'account dell'utente loggato. */
    suspend fun deleteAccount()

    // Profilo
    suspend fun saveProfile(profile: UserProfile)
    /**
     * Null when the uid has no profile.
     */
    suspend fun getProfile(uid: String): UserProfile?

    // Verifica account
    suspend fun verificationState(): VerificationState
    suspend fun syncVerifiedBadge(): VerificationState
    /** Telefono verificato dell'utente, aggiornato in tempo reale. */
    fun observeVerifiedPhone(uid: String?): Flow<String?>
    /**
     * Takes a nullable uid so callers can pass currentUserId's value directly.
     */
    fun observeIsAdmin(uid: String?): Flow<Boolean>

    fun observeLicensesToVerify(): Flow<List<UserProfile>>

    /**
     * Takes a flag, so a verification can also be revoked.
     */
    suspend fun setLicenseVerified(uid: String, verified: Boolean)
    /** Forza ora la sincronizzazione del calendario. */
    suspend fun syncCalendarNow(): String
    /** Avvia la verifica telefonica. */
    suspend fun startPhoneVerification(activity: Activity, phoneE164: String): PhoneVerificationStart
    /** Completa la verifica SMS con il codice ricevuto. */
    suspend fun confirmPhoneCode(verificationId: String, code: String)
    /** Avvia la verifica del telefono via bot Telegram. */
    @Throws(NotConfiguredException::class)
    suspend fun startTelegramVerification(): String

    // Eventi
    fun observeUpcomingEvents(days: Int = 90): Flow<List<RallyEvent>>
    fun observeEvent(id: String): Flow<RallyEvent?>
    /**
     * Followed event ids come as a Set, so each event appears at most once.
     */
    fun observeFollowedEvents(): Flow<Set<String>>
    /**
     * One call both follows and unfollows, depending on the flag.
     */
    suspend fun setFollowEvent(eventId: String, follow: Boolean)
    /** Genera un nuovo id evento. */
    fun newEventId(): String
    suspend fun saveEvent(event: RallyEvent)
    suspend fun deleteEvent(id: String)

    // Annunci
    /** Tutti gli annunci aperti. */
    fun observeOpenAds(): Flow<List<Ad>>
    fun observeAdsForEvent(eventId: String): Flow<List<Ad>>
    fun observeAdsOf(uid: String): Flow<List<Ad>>
    /** Tutti gli annunci (aperti + chiusi) per il monitor admin. */
    fun observeAllAds(): Flow<List<Ad>>
    suspend fun getAd(id: String): Ad?
    suspend fun createAd(ad: Ad)
    /**
     * Closed ads drop out of observeOpenAds but remain in observeAllAds.
     */
    suspend fun setAdOpen(id: String, open: Boolean)
    suspend fun deleteAd(id: String)

    // Segnalazioni (review admin)
    suspend fun report(targetType: String, targetId: String, reason: String)
    fun observeReports(): Flow<List<Report>>
    /**
     * Takes a flag, so a resolved report can be reopened.
     */
    suspend fun setReportResolved(id: String, resolved: Boolean)

    // Blocco utenti
    fun observeBlock(otherUid: String): Flow<BlockState>
    suspend fun setUserBlockedByMe(otherUid: String, blocked: Boolean)
    /**
     * Unlike setUserBlockedByMe, which is relative to the signed-in user, this acts on the given
     * uid.
     */
    suspend fun setBlocked(uid: String, blocked: Boolean)

    // Chat
    fun observeChats(uid: String): Flow<List<Chat>>
    fun observeChat(chatId: String): Flow<Chat?>
    /**
     * The returned chat id is the key for observeChat, observeMessages, sendMessage and
     * markChatRead.
     */
    suspend fun openChat(otherUid: String): String
    fun observeMessages(chatId: String): Flow<List<ChatMessage>>
    suspend fun sendMessage(chatId: String, text: String)
    /**
     * Expects bytes already encoded as JPEG.
     */
    suspend fun sendImage(chatId: String, jpeg: ByteArray)
    suspend fun markChatRead(chatId: String)

    // Immagini
    suspend fun uploadProfileImage(
        kind: String,
        jpeg: ByteArray,
        source: ByteArray? = null,
    ): String

    /** Sorgente originale dell'immagine profilo, se presente. */
    suspend fun loadProfileImageSource(kind: String): ByteArray?
    suspend fun uploadEventLogo(eventId: String, jpeg: ByteArray): String

    // Push
    suspend fun registerPushToken(token: String)
}
