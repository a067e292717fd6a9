// Stand-in for firebase-auth (not served by any registry): credentials of the Google, Facebook and
// OAuth providers, and phone verification whose "SMS" code is written to the log.
package com.google.firebase.auth

import android.app.Activity
import android.util.Log
import com.google.firebase.FirebaseException
import java.util.concurrent.TimeUnit
import kotlin.random.Random

open class AuthCredential internal constructor(val provider: String, internal val token: String?)

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String) :
    AuthCredential("phone", verificationId)

object GoogleAuthProvider {
    @JvmStatic fun getCredential(idToken: String?, accessToken: String?) = AuthCredential("google.com", idToken ?: accessToken)
}

object FacebookAuthProvider {
    @JvmStatic fun getCredential(accessToken: String) = AuthCredential("facebook.com", accessToken)
}

class OAuthProvider private constructor(val providerId: String) {
    class Builder internal constructor(private val providerId: String) {
        /**
         * Scopes and custom parameters are dropped here, unlike firebase-auth, which passes them
         * to the provider.
         */
        fun setScopes(scopes: List<String>) = this
        fun addCustomParameter(paramKey: String, paramValue: String) = this
        fun build() = OAuthProvider(providerId)
    }

    companion object {
        @JvmStatic fun newBuilder(providerId: String) = Builder(providerId)
    }
}

class PhoneAuthOptions private constructor(
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor() {
        private var phoneNumber = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun build() = PhoneAuthOptions(phoneNumber, checkNotNull(callbacks) { "callbacks" })
    }

    companion object {
        @JvmStatic fun newBuilder(auth: FirebaseAuth) = Builder()
    }
}

object PhoneAuthProvider {
    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    /** Number and code by verification id, until the code is used. */
    private val sent = HashMap<String, Pair<String, String>>()

    /** Makes a 6-digit code for the number; the stand-in's "SMS" is a log line. */
    @JvmStatic fun verifyPhoneNumber(options: PhoneAuthOptions) {
        // Callbacks run synchronously and onVerificationCompleted is never called, whereas
        // firebase-auth answers later and may complete verification itself by instant verification
        // or SMS auto-retrieval.
        if (!options.phoneNumber.matches(Regex("\\+[1-9][0-9]{6,14}"))) {
            options.callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER", "Phone number not in +<country><number> form."))
            return
        }
        val id = (1..24).map { "0123456789abcdef"[Random.nextInt(16)] }.joinToString("")
        val code = (1..6).map { Random.nextInt(10) }.joinToString("")
        synchronized(sent) { sent[id] = options.phoneNumber to code }
        Log.i("PhoneAuthProvider", "SMS to ${options.phoneNumber}: $code")
        options.callbacks.onCodeSent(id, ForceResendingToken())
    }

    @JvmStatic fun getCredential(verificationId: String, code: String) = PhoneAuthCredential(verificationId, code)

    internal fun verifiedPhone(credential: PhoneAuthCredential): String = synchronized(sent) {
        val (phone, code) = sent[credential.verificationId]
            ?: throw FirebaseAuthInvalidCredentialsException("ERROR_SESSION_EXPIRED", "No code is pending for this verification id.")
        if (credential.smsCode != code) throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE", "Wrong verification code.")
        sent.remove(credential.verificationId)
        phone
    }
}
