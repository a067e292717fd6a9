/*
 * Renders side-by-side Google and Facebook sign-in buttons and turns each tap into a repository
 * sign-in, reporting progress through onBusy and failures through onError. Google and demo-mode
 * taps go straight through runAuth, which marks the screen busy, runs the suspend sign-in in the
 * composition's coroutine scope and then clears busy. A real Facebook tap instead launches the
 * Facebook login activity, and the result comes back through the callback registered on
 * callbackManager, which then feeds the access token into runAuth.
 */
package com.evtato.rallycrew.ui.screens

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.R
import com.evtato.rallycrew.RallyCrewApp
import com.evtato.rallycrew.data.NotConfiguredException
import com.evtato.rallycrew.data.SocialAuth
import com.evtato.rallycrew.ui.authErrorMessage
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Accesso con Google e Facebook. */
@Composable
fun SocialButtons(
    enabled: Boolean,
    onBusy: (Boolean) -> Unit,
    onError: (String) -> Unit,
) {
    val context = LocalContext.current
    // The cast throws if the composable is not hosted in an Activity context, so callers must
    // provide one; the Google flow needs this activity.
    val activity = context as Activity
    val repository = RallyCrewApp.repository
    val scope = rememberCoroutineScope()

    // Facebook è opzionale: se non configurato manca il launcher e il bottone segnala l'errore.
    val facebookConfigured = remember { SocialAuth.facebookConfigured(context) }
    // Remembered so the same manager connects the launcher's contract and the registered callback
    // across recompositions.
    val callbackManager = remember { CallbackManager.Factory.create() }
    // The result lambda is empty because the contract hands the login result to callbackManager,
    // which dispatches it to the callback registered below.
    val facebookLauncher = if (facebookConfigured) rememberLauncherForActivityResult(
        LoginManager.getInstance().createLogInActivityResultContract(callbackManager, null)
    ) {} else null

    if (facebookConfigured) {
        // Keyed on Unit, so the callback is registered once when this composable enters
        // composition and keeps the scope, onBusy and onError from that first composition;
        // onDispose unregisters it when the composable leaves.
        DisposableEffect(Unit) {
            val manager = LoginManager.getInstance()
            manager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    runAuth(onBusy, scope, onError) {
                        repository.signInWithCredential(SocialAuth.facebookCredential(result.accessToken.token))
                    }
                }
                // Busy was set before launching the login activity, so a cancel has to clear it
                // here or the buttons would stay busy.
                override fun onCancel() { onBusy(false) }
                override fun onError(error: FacebookException) {
                    onBusy(false)
                    onError("Accesso con Facebook non riuscito: ${error.message}")
                }
            })
            onDispose { manager.unregisterCallback(callbackManager) }
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ProviderButton(
            label = "Google",
            logo = R.drawable.ic_google,
            enabled = enabled,
            modifier = Modifier.weight(1f),
            onClick = {
                runAuth(onBusy, scope, onError) {
                    // Demo mode skips the real Google flow and signs in with a fixed "demo"
                    // credential.
                    if (repository.isDemo) repository.signInWithCredential(GoogleAuthProvider.getCredential("demo", null))
                    else repository.signInWithCredential(SocialAuth.googleCredential(activity))
                }
            },
        )
        ProviderButton(
            label = "Facebook",
            logo = R.drawable.ic_facebook,
            enabled = enabled,
            modifier = Modifier.weight(1f),
            onClick = {
                when {
                    // In demo mode Facebook signs in with a fixed email and an empty password
                    // instead of opening the login activity.
                    repository.isDemo -> runAuth(onBusy, scope, onError) { repository.signIn("demo@example.com", "") }
                    facebookLauncher == null -> onError(NotConfiguredException("Facebook").message!!)
                    else -> {
                        // Busy is set before launch and cleared later by onSuccess (through
                        // runAuth), onCancel or onError.
                        onBusy(true)
                        facebookLauncher.launch(listOf("email", "public_profile"))
                    }
                }
            },
        )
    }
}

/**
 * Wraps a suspend sign-in block with busy handling: busy turns true at once and false after the
 * block finishes or throws. The error text is taken from authErrorMessage, and an empty message is
 * dropped without calling onError.
 */
private fun runAuth(
    onBusy: (Boolean) -> Unit,
    scope: CoroutineScope,
    onError: (String) -> Unit,
    block: suspend () -> Unit,
) {
    onBusy(true)
    scope.launch {
        try {
            block()
        } catch (exception: Exception) {
            // Messaggio vuoto: nessun errore da mostrare.
            authErrorMessage(exception).takeIf { it.isNotEmpty() }?.let(onError)
        }
        onBusy(false)
    }
}

/**
 * Outlined provider button, 48dp tall, with a white fill, a grey border and a logo followed by its
 * label.
 */
@Composable
private fun ProviderButton(
    label: String,
    logo: Int,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.White,
            contentColor = Color(0xFF1F1F1F),
        ),
        border = BorderStroke(1.dp, Color(0xFF747775)),
        contentPadding = PaddingValues(horizontal = 12.dp),
    ) {
        // The logo has no content description because the label beside it already names the
        // provider.
        Image(painter = painterResource(logo), contentDescription = null, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        Text(text = label, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
    }
}
