/*
 * Implements the Repository contract on Firebase. Auth handles email, provider and phone sign-in.
 * Firestore holds profiles, ads, chats, blocks, follows, events, reports and admin data. Storage
 * holds JPEG images, and callable Functions handle server-side deletion and calendar sync. Suspend
 * methods await each Firebase Task, so failures reach the caller as exceptions unless wrapped in
 * runCatching. Observe methods turn snapshot listeners into callbackFlow streams and remove the
 * listener in awaitClose when collection stops. Many methods read `me`, which throws when nobody
 * is signed in, so they need an authenticated user.
 */
package com.evtato.rallycrew.data

import android.app.Activity
import com.evtato.rallycrew.BuildConfig
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Implementazione reale con Firebase (Auth + Firestore + Storage). */
class FirebaseRepository : Repository {

    /**
     * FUNCTIONS_REGION selects the FirebaseFunctions instance used by both callables here,
     * deleteMyData in deleteAccount and syncCalendarNow.
     */
    companion object {
        /** Regione in cui girano i backend callable (deve combaciare con le Cloud Functions). */
        const val FUNCTIONS_REGION = "europe-west8"
    }

    override val isDemo = false

    /**
     * The Firebase singletons are fetched once, at construction. The collection references below
     * are shared by every method.
     */
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val users = db.collection("users")
    private val ads = db.collection("ads")
    private val chats = db.collection("chats")
    private val tokens = db.collection("tokens")

    /**
     * Starts from the uid present at construction, so currentUserId has a value before the first
     * auth callback. Null means signed out.
     */
    private val uid = MutableStateFlow(auth.currentUser?.uid)
    override val currentUserId: StateFlow<String?> = uid.asStateFlow()

    init {
        // Each sign-in, sign-out or user deletion reported by FirebaseAuth pushes the new uid, or
        // null, into the StateFlow. The listener is registered once and is not removed anywhere in
        // this class.
        auth.addAuthStateListener { uid.value = it.currentUser?.uid }
    }

    /**
     * Block documents use the id "blockerUid_blockedUid", so a pair of users can have two
     * documents, one for each direction.
     */
    private val blocks = db.collection("blocks")

    override val currentEmail get() = auth.currentUser?.email
    override val currentDisplayName get() = auth.currentUser?.displayName
    /**
     * Reads currentUser on every access and throws IllegalStateException when signed out. Every
     * method that touches `me` inherits that precondition.
     */
    private val me get() = auth.currentUser?.uid ?: error("Utente non autenticato")

    // ---------- Auth ----------
    override suspend fun signIn(email: String, password: String) {
        // Only the email is trimmed; the password is passed exactly as typed.
        auth.signInWithEmailAndPassword(email.trim(), password).await()
    }

    override suspend fun signUp(email: String, password: String) {
        auth.createUserWithEmailAndPassword(email.trim(), password).await()
        // A failed account creation propagates. A failed verification email is swallowed, so
        // sign-up still completes, and sendEmailVerification can retry it later.
        runCatching { auth.currentUser?.sendEmailVerification()?.await() }
    }

    override suspend fun signInWithCredential(credential: AuthCredential) {
        auth.signInWithCredential(credential).await()
    }

    override suspend fun signInWithProvider(activity: Activity, provider: OAuthProvider) {
        // Se un flusso è già avviato riusa quello; altrimenti avvia il login con il provider.
        val pending = auth.getPendingAuthResult()
        // getPendingAuthResult is non-null only while an earlier provider sign-in is still in
        // progress, for example after the activity was recreated. Awaiting that task avoids
        // starting a second flow.
        val task = pending ?: auth.startActivityForSignInWithProvider(activity, provider)
        task.await()
    }

    override suspend fun resetPassword(email: String) {
        auth.sendPasswordResetEmail(email.trim()).await()
    }

    override suspend fun signOut() {
        // Rimuove il token push dall'utente prima di uscire.
        runCatching {
            // Runs before auth.signOut because `me` and the Firestore write need the signed-in
            // user. Any failure, such as no token, no document or being offline, is ignored so
            // that sign-out still happens.
            val token = FirebaseMessaging.getInstance().token.await()
            tokens.document(me).update("tokens", FieldValue.arrayRemove(token)).await()
        }
        auth.signOut()
    }

    override suspend fun deleteAccount() {
        // A signed-out caller returns without doing anything. The user is captured once, so every
        // later step uses the same uid.
        val user = auth.currentUser ?: return
        // Cancella i dati server-side.
        // Non solleva in caso di errore: eliminiamo comunque l'account (e i dati qui).
        runCatching {
            // Called first, while the user is still authenticated for the callable.
            FirebaseFunctions.getInstance(FUNCTIONS_REGION).getHttpsCallable("deleteMyData").call().await()
        }
        // Rimuovi le proprie inserzioni.
        val adDocs = ads.whereEqualTo("authorId", user.uid).get().await()
        // Ads are deleted one by one, each awaited. Unlike the wrapped steps, a failed query or
        // delete here throws and stops the method before the profile and the auth user are
        // removed.
        for (d in adDocs.documents) d.reference.delete().await()
        // Rimuovi i propri token push.
        runCatching { tokens.document(user.uid).delete().await() }
        // Rimuovi le immagini profilo da Storage. Best-effort: un errore sui file non deve
        // mai bloccare l'eliminazione dell'account (conta solo il documento utente sotto).
        for (name in listOf("avatar", "cover", "avatar_src", "cover_src")) {
            // Deleting a Storage file that does not exist raises an error. runCatching turns that
            // into a no-op for users who never uploaded a given image.
            runCatching {
                FirebaseStorage.getInstance().reference
                    .child("users/${user.uid}/$name.jpg").delete().await()
            }
        }
        // Rimuovi il profilo e infine l'account di autenticazione.
        users.document(user.uid).delete().await()
        // The auth user goes last because the Firestore and Storage calls above run as this user.
        // If this delete fails, the exception reaches the caller after the data above has been
        // removed.
        user.delete().await()
    }

    // ---------- Verifica blu ----------
    override suspend fun verificationState(): VerificationState {
        // Signed out: no email, not verified, no phone.
        val u = auth.currentUser ?: return VerificationState(null, false, null)
        // If the reload fails, for example offline, the cached emailVerified value is used.
        runCatching { u.reload().await() }   // aggiorna emailVerified
        val user = auth.currentUser ?: u     // `current` può essere null; mai crashare
        // A Google-linked account counts as email-verified even when isEmailVerified is false.
        val googleVerified = user.providerData.any { it.providerId == "google.com" }
        // Numero verificato via bot Telegram, conservato lato server.
        val backendPhone = runCatching {
            // A read error and a missing document both give null, so the Telegram number is only a
            // fallback after the phone number on the auth user.
            db.collection("verifications").document(user.uid).get().await().getString("phone")
        }.getOrNull()
        // Example: an email/password user with isEmailVerified false, no Google provider, no auth
        // phone, and verifications/{uid}.phone set. The result is emailVerified=false, with the
        // phone taken from the server document.
        return VerificationState(
            email = user.email,
            emailVerified = user.isEmailVerified || googleVerified,
            phone = user.phoneNumber ?: backendPhone,
        )
    }

    override suspend fun startTelegramVerification(): String {
        val bot = BuildConfig.TELEGRAM_BOT
        // A blank bot name throws NotConfiguredException before anything is written.
        if (bot.isBlank()) throw NotConfiguredException("Telegram")
        // The alphabet has 26 uppercase letters, 25 lowercase letters and 8 digits, 59 symbols in
        // all.
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789" // niente 0/1/l
        val rnd = SecureRandom()
        // Each of the 24 characters is drawn independently with SecureRandom. That gives 59^24
        // possible codes, about 141 bits (24 × log2 59 ≈ 24 × 5.88).
        val code = (1..24).map { chars[rnd.nextInt(chars.length)] }.joinToString("")
        // The code itself is the document id, which links it to the caller's uid. set overwrites
        // any existing document with the same id.
        db.collection("phoneCodes").document(code).set(
            mapOf("uid" to me, "createdAt" to FieldValue.serverTimestamp())
        ).await()
        // Returns a t.me deep link whose start parameter carries the code.
        return "https://t.me/$bot?start=$code"
    }

    // ---------- Verifica blu: aggiornamento in tempo reale del numero ----------
    /** Numero verificato via bot Telegram (da /verifications), emesso a ogni modifica. */
    override fun observeVerifiedPhone(uid: String?): Flow<String?> = if (uid == null) flowOf(null) else callbackFlow {
        // Listener errors are not handled separately: the snapshot is null then, so the flow emits
        // null instead of closing.
        val reg = db.collection("verifications").document(uid)
            .addSnapshotListener { snap, _ -> trySend(snap?.getString("phone")) }
        awaitClose { reg.remove() }
    }

    override suspend fun sendEmailVerification() {
        // When signed out, the null-safe chain skips both the send and the await.
        auth.currentUser?.sendEmailVerification()?.await()
    }

    /**
     * Suspends until one callback resumes it. A sent SMS returns CodeSent with the verificationId
     * for confirmPhoneCode. Instant or automatic verification that links the number returns
     * AutoVerified. A failure throws. The isActive checks stop a second resume, for example
     * automatic verification arriving after onCodeSent already resumed.
     */
    override suspend fun startPhoneVerification(
        activity: Activity,
        phoneE164: String
    ): PhoneVerificationStart = suspendCancellableCoroutine { cont ->
        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            // The credential is linked to the signed-in account with updatePhoneNumber; it is not
            // used to sign in.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                // Auto‑verifica (es. Play Services): collega il numero e procedi.
                auth.currentUser?.updatePhoneNumber(credential)
                    ?.addOnSuccessListener { if (cont.isActive) cont.resume(PhoneVerificationStart.AutoVerified) }
                    ?.addOnFailureListener { if (cont.isActive) cont.resumeWithException(it) }
            }
            override fun onVerificationFailed(e: FirebaseException) {
                if (cont.isActive) cont.resumeWithException(e)
            }
            // The resend token is not kept, so asking again starts a new verification.
            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                if (cont.isActive) cont.resume(PhoneVerificationStart.CodeSent(verificationId))
            }
        }
        // Firebase waits up to 60 seconds for automatic SMS retrieval. The activity lets it show
        // any interactive step it needs.
        val options = PhoneAuthOptions.newBuilder(auth)
            .setPhoneNumber(phoneE164)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(activity)
            .setCallbacks(callbacks)
            .build()
        // No cancellation handler is registered, so the Firebase flow keeps running if the
        // coroutine is cancelled. The isActive guards make late callbacks harmless.
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    override suspend fun confirmPhoneCode(verificationId: String, code: String) {
        // Both values come from the user: the verificationId from CodeSent and the code as typed,
        // trimmed.
        val credential = PhoneAuthProvider.getCredential(verificationId, code.trim())
        // A no-op when signed out. A wrong or expired code makes updatePhoneNumber fail, and that
        // exception propagates.
        auth.currentUser?.updatePhoneNumber(credential)?.await()
    }

    /**
     * Writes the profile's verified flag only when the profile exists and the stored value differs
     * from VerificationState.complete. It never creates a profile and skips the write when nothing
     * changed.
     */
    override suspend fun syncVerifiedBadge(): VerificationState {
        val state = verificationState()
        val user = auth.currentUser ?: return state
        // Forza un refresh del token.
        user.getIdToken(true).await()
        val ref = users.document(user.uid)
        val snap = ref.get().await()
        // A missing stored flag reads as false. Example: stored false and complete=true patches
        // verified=true. Stored true and complete=true writes nothing.
        if (snap.exists() && (snap.getBoolean("verified") ?: false) != state.complete) {
            val patch = mutableMapOf<String, Any>("verified" to state.complete)
            // Salva anche il numero verificato.
            if (state.phoneVerified) patch["phoneVerified"] = state.phone!!
            ref.update(patch).await()
        }
        return state
    }

    // ---------- Profilo ----------
    override suspend fun getProfile(uid: String): UserProfile? {
        // A missing document returns null. An existing document with no data maps from an empty
        // map.
        val doc = users.document(uid).get().await()
        return if (doc.exists()) UserProfile.fromMap(doc.id, doc.data ?: emptyMap()) else null
    }

    /**
     * The first save creates the document with verified and licenseVerified forced to false and a
     * server createdAt. Later saves merge, so stored fields absent from toMap keep their values. A
     * failed badge sync afterwards is ignored, so the save itself still succeeds.
     */
    override suspend fun saveProfile(profile: UserProfile) {
        val ref = users.document(profile.uid)
        val data = profile.toMap().toMutableMap() // toMap è sola lettura: crea una copia mutabile
        // This read decides between create and merge. If it fails, the exception propagates and
        // nothing is written.
        val doc = ref.get().await()
        if (!doc.exists()) {
            data["verified"] = false
            data["licenseVerified"] = false     // la patente passa da verifica admin
            data["createdAt"] = FieldValue.serverTimestamp()
            ref.set(data).await()
        } else {
            data["updatedAt"] = FieldValue.serverTimestamp()
            ref.set(data, SetOptions.merge()).await()
        }
        // Riconcilia la verifica blu con lo stato reale (es. Google già verificato).
        runCatching { syncVerifiedBadge() }
    }

    /**
     * Any kind other than "avatar" or "cover" throws IllegalArgumentException before any upload.
     * The optional source is uploaded first, then the displayed JPEG. Its download URL is then
     * written with update, which fails if the profile document does not exist yet.
     */
    override suspend fun uploadProfileImage(kind: String, jpeg: ByteArray, source: ByteArray?): String {
        require(kind == "avatar" || kind == "cover")
        val root = FirebaseStorage.getInstance().reference.child("users/$me")
        val ref = root.child("$kind.jpg")
        val meta = StorageMetadata.Builder().setContentType("image/jpeg").build()
        // Conserva anche il sorgente originale (riletto da loadProfileImageSource).
        if (source != null) root.child("${kind}_src.jpg").putBytes(source, meta).await()
        ref.putBytes(jpeg, meta).await()
        val url = ref.downloadUrl.await().toString()
        // "avatar" writes photoUrl and "cover" writes coverUrl. The URL is also returned to the
        // caller.
        users.document(me).update(if (kind == "avatar") "photoUrl" else "coverUrl", url).await()
        return url
    }

    /**
     * Downloads at most 8 × 1024 × 1024 = 8,388,608 bytes. A larger file, a missing file, a
     * signed-out user (`me` throws inside runCatching) or a network error all give null.
     */
    override suspend fun loadProfileImageSource(kind: String): ByteArray? = runCatching {
        FirebaseStorage.getInstance().reference
            .child("users/$me/${kind}_src.jpg")
            .getBytes(8L * 1024 * 1024).await()
    }.getOrNull()

    // ---------- Annunci ----------
    override fun observeOpenAds(): Flow<List<Ad>> = callbackFlow {
        // Serve solo il filtro su "open": il resto (rimozione dei passati, ordinamento per data)
        // lo fa il client. Niente indice composito Firestore da mantenere.
        val reg = ads.whereEqualTo("open", true).addSnapshotListener { snap, err ->
            if (err != null) { close(err); return@addSnapshotListener }
            // A listener error closes the flow with that exception, which reaches the collector,
            // and awaitClose removes the listener. Past ads are filtered on each snapshot, so an
            // ad that has become past disappears only when the next snapshot arrives.
            val list = snap?.documents.orEmpty()
                .map { Ad.fromMap(it.id, it.data ?: emptyMap()) }
                .filterNot { it.isPast }
                .sortedWith(OpenAdsByRallyDate())
            trySend(list)
        }
        awaitClose { reg.remove() }
    }

    override fun observeAdsOf(uid: String): Flow<List<Ad>> = callbackFlow {
        // Unlike observeOpenAds, this keeps closed and past ads, so an author sees all of their
        // own.
        val reg = ads.whereEqualTo("authorId", uid).addSnapshotListener { snap, err ->
            if (err != null) { close(err); return@addSnapshotListener }
            val list = snap?.documents.orEmpty()
                .map { Ad.fromMap(it.id, it.data ?: emptyMap()) }
                .sortedWith(AdsOfByRallyDateDesc())
            trySend(list)
        }
        awaitClose { reg.remove() }
    }

    override suspend fun getAd(id: String): Ad? {
        val doc = ads.document(id).get().await()
        return if (doc.exists()) Ad.fromMap(doc.id, doc.data ?: emptyMap()) else null
    }

    override suspend fun createAd(ad: Ad) {
        // createdAt comes from the device clock in milliseconds, not from a server timestamp. add
        // lets Firestore generate the document id.
        ads.add(ad.copy(createdAt = System.currentTimeMillis()).toMap()).await()
    }

    override suspend fun setAdOpen(id: String, open: Boolean) {
        // update fails if the ad document does not exist.
        ads.document(id).update("open", open).await()
    }

    override suspend fun deleteAd(id: String) {
        ads.document(id).delete().await()
    }

    // ---------- Chat ----------
    override fun observeChats(uid: String): Flow<List<Chat>> = callbackFlow {
        // Chats created by openChat carry no lastMessage or lastAt until sendMessage or sendImage
        // writes them, which is what the filter below relies on.
        val reg = chats.whereArrayContains("participants", uid)
            .addSnapshotListener { snap, err ->
                if (err != null) { close(err); return@addSnapshotListener }
                // Nasconde le chat aperte ma senza alcun messaggio; filtro sul client.
                val list = snap?.documents.orEmpty()
                    .map { Chat.fromMap(it.id, it.data ?: emptyMap()) }
                    .filter { it.lastAt > 0 || it.lastMessage.isNotEmpty() }
                    .sortedByDescending { it.lastAt }
                trySend(list)
            }
        awaitClose { reg.remove() }
    }

    override fun observeChat(chatId: String): Flow<Chat?> = callbackFlow {
        val reg = chats.document(chatId).addSnapshotListener { snap, err ->
            if (err != null) { close(err); return@addSnapshotListener }
            // Emits null for a missing or deleted chat, so collectors can leave the screen.
            trySend(if (snap == null || !snap.exists()) null else Chat.fromMap(snap.id, snap.data ?: emptyMap()))
        }
        awaitClose { reg.remove() }
    }

    override fun observeMessages(chatId: String): Flow<List<ChatMessage>> = callbackFlow {
        // limitToLast needs the orderBy. Only the newest 300 messages are delivered, still in
        // ascending order.
        val reg = chats.document(chatId).collection("messages")
            .orderBy("createdAt", Query.Direction.ASCENDING)
            .limitToLast(300)
            .addSnapshotListener { snap, err ->
                if (err != null) { close(err); return@addSnapshotListener }
                val list = snap?.documents.orEmpty().map {
                    // A message just written locally has a pending server timestamp. ESTIMATE puts
                    // a local estimate there instead of null, so the message sorts and shows a
                    // time before the server confirms it.
                    ChatMessage.fromMap(it.id, it.getData(DocumentSnapshot.ServerTimestampBehavior.ESTIMATE) ?: emptyMap())
                }
                trySend(list)
            }
        awaitClose { reg.remove() }
    }

    /**
     * Apre (o crea) la chat con [otherUid] e ne restituisce l'id. Se il documento esiste
     * già aggiorna solo i nomi dei partecipanti.
     */
    override suspend fun openChat(otherUid: String): String {
        val myId = me
        // sendMessage and sendImage find the other participant by splitting this id on "_", so the
        // id must hold both uids separated that way.
        val chatId = Chat.idFor(myId, otherUid)
        val chatRef = chats.document(chatId)
        // Se la lettura fallisce (es. offline) la chat si tratta come nuova, con merge: una chat
        // già esistente tiene l'ultimo messaggio.
        val exists = runCatching { chatRef.get().await().exists() }.getOrDefault(false)
        // Profiles are read only for display names. A missing profile falls back to "Utente".
        val myP = getProfile(myId)
        val otherP = getProfile(otherUid)
        if (!exists) {
            // Participants are sorted so the array is the same whichever user opens the chat. Both
            // unread counters start at 0.
            chatRef.set(
                mapOf(
                    "participants" to listOf(myId, otherUid).sorted(),
                    "names" to mapOf(myId to (myP?.displayName ?: "Utente"), otherUid to (otherP?.displayName ?: "Utente")),
                    "unread" to mapOf(myId to 0, otherUid to 0),
                    "createdAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            ).await()
        } else {
            // The dotted paths change only the two name entries and leave the last message and
            // counters untouched. update fails if the document was deleted after the read above.
            chatRef.update(
                mapOf("names.$myId" to (myP?.displayName ?: "Utente"), "names.$otherUid" to (otherP?.displayName ?: "Utente"))
            ).await()
        }
        return chatId
    }

    override suspend fun sendMessage(chatId: String, text: String) {
        val myId = me
        // Example: a 2,500-character text stores its first 2,000 characters, and the chat preview
        // below uses its first 200.
        val t = text.trim().take(2000)
        // Text that is empty or only whitespace writes nothing.
        if (t.isEmpty()) return
        val chatRef = chats.document(chatId)
        // The other participant is the first underscore part that differs from the caller's uid.
        // If no part differs, nothing is sent.
        val otherUid = chatId.split("_").firstOrNull { it != myId } ?: return
        // The message and the chat summary commit together or not at all. increment(1) is applied
        // on the server, so concurrent sends are each counted.
        val batch = db.batch()
        batch.set(chatRef.collection("messages").document(), mapOf(
            "senderId" to myId, "text" to t, "createdAt" to FieldValue.serverTimestamp()
        ))
        batch.update(chatRef, mapOf(
            "lastMessage" to t.take(200),
            "lastSenderId" to myId,
            "lastAt" to FieldValue.serverTimestamp(),
            "unread.$otherUid" to FieldValue.increment(1)
        ))
        batch.commit().await()
    }

    override suspend fun markChatRead(chatId: String) {
        // Only the caller's own unread counter and readAt entry change, through dotted paths.
        // Failures are ignored.
        runCatching {
            // readAt: quando abbiamo letto la chat.
            chats.document(chatId).update(mapOf(
                "unread.$me" to 0,
                "readAt.$me" to FieldValue.serverTimestamp()
            )).await()
        }
    }

    override suspend fun sendImage(chatId: String, jpeg: ByteArray) {
        val myId = me
        val chatRef = chats.document(chatId)
        // If the other uid cannot be found, the method returns before anything is uploaded.
        val otherUid = chatId.split("_").firstOrNull { it != myId } ?: return
        // The message id is generated locally and reused as the image file name, so Storage path
        // and message match.
        val msgRef = chatRef.collection("messages").document()
        val ref = FirebaseStorage.getInstance().reference.child("chats/$chatId/${msgRef.id}.jpg")
        val meta = StorageMetadata.Builder().setContentType("image/jpeg").build()
        // The upload and download URL come before the batch, so the message is written only with a
        // valid URL.
        ref.putBytes(jpeg, meta).await()
        val url = ref.downloadUrl.await().toString()
        val batch = db.batch()
        batch.set(msgRef, mapOf(
            "senderId" to myId, "text" to "", "imageUrl" to url,
            "createdAt" to FieldValue.serverTimestamp()
        ))
        // The preview is a fixed label instead of the image URL.
        batch.update(chatRef, mapOf(
            "lastMessage" to "\uD83D\uDCF7 Foto",
            "lastSenderId" to myId,
            "lastAt" to FieldValue.serverTimestamp(),
            "unread.$otherUid" to FieldValue.increment(1)
        ))
        batch.commit().await()
    }

    // ---------- Blocchi ----------
    override fun observeBlock(otherUid: String): Flow<BlockState> = callbackFlow {
        // Both listeners share mine and theirs. Each one updates its own flag and emits the pair,
        // so early emissions can show the other direction as false until its listener fires. A
        // listener error gives a null snapshot, which counts as not blocked.
        var mine = false; var theirs = false
        val r1 = blocks.document("${me}_$otherUid").addSnapshotListener { s, _ -> mine = s != null && s.exists(); trySend(BlockState(mine, theirs)) }
        val r2 = blocks.document("${otherUid}_$me").addSnapshotListener { s, _ -> theirs = s != null && s.exists(); trySend(BlockState(mine, theirs)) }
        awaitClose { r1.remove(); r2.remove() }
    }

    override suspend fun setUserBlockedByMe(otherUid: String, blocked: Boolean) {
        // Blocking writes and unblocking deletes the caller's own direction only. Repeating either
        // is idempotent.
        val ref = blocks.document("${me}_$otherUid")
        if (blocked) ref.set(mapOf("blocker" to me, "blocked" to otherUid, "at" to FieldValue.serverTimestamp())).await()
        else ref.delete().await()
    }

    private val follows = db.collection("follows")

    // ---------- "Seguo questa gara" ----------
    override fun observeFollowedEvents(): Flow<Set<String>> = callbackFlow {
        // Errors emit an empty set instead of closing the flow. `me` is read when collection
        // starts, so a signed-out collector fails immediately.
        val reg = follows.whereEqualTo("uid", me).addSnapshotListener { snap, err ->
            if (err != null) { trySend(emptySet()); return@addSnapshotListener }
            trySend(snap?.documents.orEmpty().mapNotNull { it.getString("eventId") }.toSet())
        }
        awaitClose { reg.remove() }
    }

    override suspend fun setFollowEvent(eventId: String, follow: Boolean) {
        // The id "uid_eventId" makes following idempotent: following twice overwrites the same
        // document.
        val ref = follows.document("${me}_$eventId")
        if (follow) ref.set(mapOf("uid" to me, "eventId" to eventId, "at" to FieldValue.serverTimestamp())).await()
        else ref.delete().await()
    }

    // ---------- Push ----------
    override suspend fun registerPushToken(token: String) {
        // Returns silently when signed out instead of throwing through `me`.
        val uid = auth.currentUser?.uid ?: return
        // arrayUnion ignores a token already present, and merge creates the document when it is
        // missing. signOut removes the token with arrayRemove.
        tokens.document(uid).set(
            mapOf("tokens" to FieldValue.arrayUnion(token), "updatedAt" to FieldValue.serverTimestamp()),
            SetOptions.merge()
        ).await()
    }

    // ---------- Segnalazioni ----------
    override suspend fun report(targetType: String, targetId: String, reason: String) {
        // add creates a new document on each call, so repeated reports of the same target are
        // stored separately.
        db.collection("reports").add(mapOf(
            "reporterId" to (auth.currentUser?.uid ?: ""),
            "targetType" to targetType,
            "targetId" to targetId,
            "reason" to reason,
            "createdAt" to FieldValue.serverTimestamp()
        )).await()
    }

    // ---------- Calendario ----------
    val events = db.collection("events")

    override fun observeUpcomingEvents(days: Int): Flow<List<RallyEvent>> = callbackFlow {
        // Delegates to an observeUpcomingEvents overload, called with this callbackFlow's
        // ProducerScope as receiver and this repository as argument.
        observeUpcomingEvents(days, this@FirebaseRepository)
    }

    override fun observeEvent(id: String): Flow<RallyEvent?> = callbackFlow {
        // Emits null for a missing or deleted event. A listener error closes the flow.
        val reg = events.document(id).addSnapshotListener { snap, err ->
            if (err != null) { close(err); return@addSnapshotListener }
            trySend(if (snap == null || !snap.exists()) null
                    else RallyEvent.fromMap(snap.id, snap.data ?: emptyMap()))
        }
        awaitClose { reg.remove() }
    }

    /**
     * Unlike observeOpenAds, past ads are kept here. Only closed ads are dropped, and results are
     * ordered newest createdAt first.
     */
    override fun observeAdsForEvent(eventId: String): Flow<List<Ad>> = callbackFlow {
        // Niente orderBy insieme a whereEqualTo("eventId"): richiederebbe un indice composito.
        // Il filtro sugli aperti e l'ordinamento si fanno sul client.
        val reg = ads.whereEqualTo("eventId", eventId)
            .addSnapshotListener { snap, err ->
                if (err != null) { close(err); return@addSnapshotListener }
                val list = snap?.documents.orEmpty()
                    .map { Ad.fromMap(it.id, it.data ?: emptyMap()) }
                    .filter { it.open }
                    .sortedByDescending { it.createdAt }
                trySend(list)
            }
        awaitClose { reg.remove() }
    }

    /**
     * Creates an id locally without writing anything, so it can be used, for example with
     * uploadEventLogo, before saveEvent.
     */
    override fun newEventId(): String = events.document().id

    override suspend fun saveEvent(event: RallyEvent) {
        // A blank id gets a fresh document id, but saveEvent does not return it. Adding updatedAt
        // builds a new map and leaves event.toMap unchanged.
        val ref = if (event.id.isBlank()) events.document(newEventId())
        else events.document(event.id)
        // set (non merge): sovrascrive il documento intero.
        ref.set(event.toMap() + ("updatedAt" to FieldValue.serverTimestamp())).await()
    }

    override suspend fun deleteEvent(id: String) {
        // The event document must be deleted successfully. Removing the logo is best-effort, so an
        // event without a logo is fine.
        events.document(id).delete().await()
        runCatching { FirebaseStorage.getInstance().reference.child("events/$id/logo.jpg").delete().await() }
    }

    override suspend fun uploadEventLogo(eventId: String, jpeg: ByteArray): String {
        // Each upload overwrites the same path, one logo per event. The URL is only returned; this
        // method does not write it into the event document.
        val ref = FirebaseStorage.getInstance().reference.child("events/$eventId/logo.jpg")
        val meta = StorageMetadata.Builder()
            .setContentType("image/jpeg").build()
        ref.putBytes(jpeg, meta).await()
        return ref.downloadUrl.await().toString()
    }

    // ---------- Admin ----------
    override fun observeIsAdmin(uid: String?): Flow<Boolean> = if (uid == null) flowOf(false) else callbackFlow {
        // Admin status is the existence of admins/{uid}. A listener error gives a null snapshot
        // and therefore false.
        val reg = db.collection("admins").document(uid)
            .addSnapshotListener { snap, _ -> trySend(snap != null && snap.exists()) }
        awaitClose { reg.remove() }
    }

    override fun observeReports(): Flow<List<Report>> = callbackFlow {
        val reg = db.collection("reports").addSnapshotListener { snap, err ->
            if (err != null) { close(err); return@addSnapshotListener }
            // false sorts before true, so unresolved reports come first, newest first within each
            // group. Example: an unresolved report from yesterday comes before a resolved one from
            // today.
            trySend(snap?.documents.orEmpty()
                .map { Report.fromMap(it.id, it.data ?: emptyMap()) }
                .sortedWith(compareBy<Report> { it.resolved }.thenByDescending { it.createdAt }))
        }
        awaitClose { reg.remove() }
    }

    override suspend fun setReportResolved(id: String, resolved: Boolean) {
        db.collection("reports").document(id).update("resolved", resolved).await()
    }

    override fun observeLicensesToVerify(): Flow<List<UserProfile>> = callbackFlow {
        // Solo un filtro di uguaglianza (nessun indice). Chi non ha dichiarato una licenza si scarta lato app.
        val reg = users.whereEqualTo("licenseVerified", false).addSnapshotListener { snap, err ->
            if (err != null) { close(err); return@addSnapshotListener }
            // Sorting uses the lowercased name, so "bianchi" comes before "Rossi".
            trySend(snap?.documents.orEmpty().map { UserProfile.fromMap(it.id, it.data ?: emptyMap()) }
                .filter { it.licenseType.isNotBlank() }      // ha dichiarato una licenza
                .sortedBy { it.displayName.lowercase() })
        }
        awaitClose { reg.remove() }
    }

    override suspend fun setLicenseVerified(uid: String, verified: Boolean) {
        // update fails if the user document does not exist. The same holds in setBlocked.
        users.document(uid).update("licenseVerified", verified).await()
    }

    override suspend fun setBlocked(uid: String, blocked: Boolean) {
        // This writes the "blocked" field on the profile, which is separate from the per-user
        // block documents in the blocks collection.
        users.document(uid).update("blocked", blocked).await()
    }

    override fun observeAllAds(): Flow<List<Ad>> = callbackFlow {
        // The whole collection with no filter, newest createdAt first, including closed and past
        // ads.
        val reg = ads.addSnapshotListener { snap, err ->
            if (err != null) { close(err); return@addSnapshotListener }
            trySend(snap?.documents.orEmpty()
                .map { Ad.fromMap(it.id, it.data ?: emptyMap()) }
                .sortedByDescending { it.createdAt })
        }
        awaitClose { reg.remove() }
    }

    override suspend fun syncCalendarNow(): String {
        val data = FirebaseFunctions.getInstance(FUNCTIONS_REGION)
            .getHttpsCallable("syncCalendarNow").call().await().data
        // A result that is not a map gives only the generic message.
        val m = data as? Map<*, *> ?: return "Calendario aggiornato."
        // A missing or non-numeric count reads as 0. Example: {added: 3, updated: 1} gives "3
        // nuove, 1 aggiornate, 0 annullate".
        fun n(k: String) = (m[k] as? Number)?.toInt() ?: 0
        return "Calendario aggiornato: ${n("added")} nuove, ${n("updated")} aggiornate, ${n("cancelled")} annullate."
    }
}
