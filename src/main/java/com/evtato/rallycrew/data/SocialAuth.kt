package com.evtato.rallycrew.data

import android.app.Activity
import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.evtato.rallycrew.R
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider

/**
 * Helper dei provider social (Google via Credential Manager, Facebook,
 * Apple via OAuthProvider).
 */
object SocialAuth {

    /**
     * Vero solo se app id e client token Facebook sono entrambi
     * valorizzati nelle string resources.
     */
    fun facebookConfigured(context: Context): Boolean {
        val appId = context.getString(R.string.facebook_app_id)
        val clientToken = context.getString(R.string.facebook_client_token)
        // Blank values count as not configured.
        return appId.isNotBlank() && clientToken.isNotBlank()
    }

    /** Inizializza l'SDK Facebook con l'auto-log degli eventi disattivato.
     *  No-op senza `facebookConfigured`. */
    fun init(context: Context) {
        if (!facebookConfigured(context)) return
        // Set before sdkInitialize so that automatic event logging is off from the start.
        FacebookSdk.setAutoLogAppEventsEnabled(false)
        // Si passa sempre l'application context.
        FacebookSdk.sdkInitialize(context.applicationContext)
    }

    /** Apre il selettore account Google e restituisce la credenziale.
     *  L'Activity fa da context per il Credential Manager.
     *  Lancia NotConfiguredException senza `default_web_client_id`. */
    suspend fun googleCredential(activity: Activity): AuthCredential {
        // Looked up by name so the build works without this resource; an identifier of 0 means it
        // is absent. Blank values count as not configured.
        val webClientId = activity.resources.getIdentifier(
            "default_web_client_id", "string", activity.packageName
        ).takeIf { it != 0 }?.let { activity.getString(it) }?.takeIf { it.isNotBlank() }
            ?: throw NotConfiguredException("Google")
        val option = GetSignInWithGoogleOption.Builder(webClientId).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val context: Context = activity
        val result = CredentialManager.create(context).getCredential(context, request)
        val credential = result.credential
        // Only a Google ID token credential is accepted; any other credential type falls through
        // to the exception.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            val googleId = GoogleIdTokenCredential.createFrom(credential.data)
            // Firebase gets only the ID token here; the access token is passed as null.
            return GoogleAuthProvider.getCredential(googleId.idToken, null)
        }
        throw IllegalStateException("Risposta di Google non riconosciuta")
    }

    fun facebookCredential(accessToken: String): AuthCredential =
        FacebookAuthProvider.getCredential(accessToken)

    /** Provider OAuth Apple con scope email e nome, locale italiano. */
    fun appleProvider(): OAuthProvider =
        OAuthProvider.newBuilder("apple.com")
            .setScopes(listOf("email", "name"))
            .addCustomParameter("locale", "it")
            .build()

    /** Azzera lo stato dei provider social sul dispositivo; gli errori sono ignorati. */
    suspend fun signOutProviders(context: Context) {
        // Failures are swallowed so the Facebook logout below still runs.
        runCatching { CredentialManager.create(context).clearCredentialState(ClearCredentialStateRequest()) }
        // Skipped when init returned early because Facebook is not configured.
        if (FacebookSdk.isInitialized()) {
            runCatching { LoginManager.getInstance().logOut() }
        }
    }
}
