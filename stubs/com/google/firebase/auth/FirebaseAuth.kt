// Stand-in for firebase-auth (not served by any registry): accounts kept in memory for the
// process, by e-mail and password or by provider credential. No keys, no network.
package com.google.firebase.auth

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    /** Accounts by "password:<email>" or "<provider>:<token>". */
    private val accounts = HashMap<String, FirebaseUser>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    var currentUser: FirebaseUser? = null
        private set

    /** The listener hears the current state at once and every sign-in and sign-out after. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        // The e-mail's form is not checked here; firebase-auth rejects a malformed address with
        // FirebaseAuthInvalidCredentialsException.
        val key = "password:${email.lowercase()}"
        if (key in accounts) throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "An account with this e-mail exists already.")
        if (password.length < 6) throw FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "Password shorter than 6 characters.")
        signIn(FirebaseUser(newUid(), email, password, "password").also { accounts[key] = it })
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = task {
        val user = accounts["password:${email.lowercase()}"]
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "No account with this e-mail.")
        if (user.password != password) throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "Wrong password.")
        signIn(user)
    }

    /** One account per credential (provider and token), made at its first sign-in. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = task {
        signIn(accounts.getOrPut("${credential.provider}:${credential.token}") { FirebaseUser(newUid(), null, null, credential.provider) })
    }

    /** No provider sign-in is ever left pending here. */
    fun getPendingAuthResult(): Task<AuthResult>? = null

    fun startActivityForSignInWithProvider(activity: Activity, provider: OAuthProvider): Task<AuthResult> =
        signInWithCredential(AuthCredential(provider.providerId, "device"))

    fun sendPasswordResetEmail(email: String): Task<Void> = task {
        if ("password:${email.lowercase()}" !in accounts) throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "No account with this e-mail.")
        null
    }

    fun signOut() = changeUser(null)

    internal fun remove(user: FirebaseUser) {
        synchronized(accounts) { accounts.values.remove(user) }
        if (currentUser === user) signOut()
    }

    private fun signIn(user: FirebaseUser): AuthResult {
        changeUser(user)
        return AuthResult(user)
    }

    private fun changeUser(user: FirebaseUser?) {
        currentUser = user
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    /**
     * Runs the block under the accounts lock and returns an already completed task that carries
     * the result or the thrown exception; firebase-auth finishes these tasks later, after its
     * network calls.
     */
    private fun <T> task(block: () -> T?): Task<T> =
        try { Tasks.forResult(synchronized(accounts) { block() }) } catch (e: Exception) { Tasks.forException(e) }

    companion object {
        private val shared by lazy { FirebaseAuth() }
        @JvmStatic fun getInstance() = shared
        private fun newUid() = (1..28).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"[Random.nextInt(62)] }.joinToString("")
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class UserInfo internal constructor(val providerId: String)

class GetTokenResult internal constructor(val token: String?)

class FirebaseUser internal constructor(val uid: String, val email: String?, internal val password: String?, providerId: String) {
    val displayName: String? = null
    val providerData = listOf(UserInfo(providerId))
    var phoneNumber: String? = null
        private set
    var isEmailVerified = false
        private set
    private var verificationSent = false

    /** The stand-in sends no mail: the next reload counts the e-mail as verified. */
    fun sendEmailVerification(): Task<Void> = done { verificationSent = true }
    fun reload(): Task<Void> = done { if (verificationSent) isEmailVerified = true }
    fun delete(): Task<Void> = done { FirebaseAuth.getInstance().remove(this) }
    /**
     * The token is a fixed prefix plus the uid rather than a signed JWT as firebase-auth returns,
     * and forceRefresh is ignored.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult("stand-in.$uid"))

    /** Fails unless the credential holds the code sent for its verification id. */
    fun updatePhoneNumber(credential: PhoneAuthCredential): Task<Void> = done { phoneNumber = PhoneAuthProvider.verifiedPhone(credential) }

    private fun done(block: () -> Unit): Task<Void> =
        try { block(); Tasks.forResult(null) } catch (e: Exception) { Tasks.forException(e) }
}
