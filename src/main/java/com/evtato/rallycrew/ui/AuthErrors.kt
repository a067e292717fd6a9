/*
 * Turns a sign-in or verification exception into the Italian text shown to the user, picking by
 * type in a `when` whose order matters: Firebase's weak-password exception is a subclass of the
 * invalid-credentials one, so it is matched first. A cancelled credential request gives "", which
 * callers treat as nothing to show.
 */
package com.evtato.rallycrew.ui

import androidx.credentials.exceptions.GetCredentialCancellationException
import com.evtato.rallycrew.data.NotConfiguredException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException

/**
 * Testo leggibile per gli errori di accesso e verifica. Vuoto quando l'utente ha solo annullato:
 * non c'è niente da mostrare.
 */
fun Throwable.authErrorMessage(): String = when (this) {
    is GetCredentialCancellationException -> ""
    is NotConfiguredException -> message.orEmpty()
    is FirebaseAuthWeakPasswordException -> "Password troppo debole: usa almeno 6 caratteri."
    is FirebaseAuthUserCollisionException -> "Esiste già un account con questa email."
    is FirebaseAuthInvalidUserException -> "Nessun account attivo con questa email."
    is FirebaseAuthInvalidCredentialsException -> "Email o password non corretti."
    is FirebaseTooManyRequestsException -> "Troppi tentativi: riprova più tardi."
    is FirebaseNetworkException -> "Connessione assente: controlla la rete e riprova."
    else -> message ?: "Operazione non riuscita."
}

/**
 * Plain-function form of the extension above, returning the same text for any Exception.
 */
fun authErrorMessage(e: Exception): String = e.authErrorMessage()
