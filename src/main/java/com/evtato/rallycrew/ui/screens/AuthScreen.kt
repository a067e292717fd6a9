/*
 * Sign-in form for email and password, with the social buttons below it. Every email action goes
 * through the local run helper, which shares one busy flag and one error/info line across all
 * buttons, so they stay disabled while a request is running. Success shows nothing here: leaving
 * the screen follows from the signed-in user changing elsewhere.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.RallyCrewApp
import com.evtato.rallycrew.ui.BrandLogo
import com.evtato.rallycrew.ui.Field
import com.evtato.rallycrew.ui.authErrorMessage
import kotlinx.coroutines.launch

/** Accesso con email e password (accedi, registrati, reimposta password) o con Google/Facebook.
 *  Dopo l'accesso cambia currentUserId e AppRoot passa oltre da sola. */
@Composable
fun AuthScreen() {
    val repo = RallyCrewApp.repository
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // Accedi and Registrati need both fields non-blank and no request in flight; the reset link
    // needs only the email.
    val ready = !busy && email.isNotBlank() && password.isNotBlank()
    // Old messages are cleared and busy is set before launching, so a second tap finds the buttons
    // already disabled. A thrown Exception becomes text via authErrorMessage, and the "" of a
    // cancellation turns into null, so no error line appears. Busy drops after success and failure
    // alike.
    fun run(block: suspend () -> Unit) {
        busy = true; error = null; info = null
        scope.launch {
            try { block() } catch (e: Exception) { error = authErrorMessage(e).ifEmpty { null } }
            busy = false
        }
    }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandLogo(48.dp, Modifier.padding(vertical = 24.dp))
            // Each edit is trimmed, so spaces typed or pasted around the address never reach the
            // repository calls.
            Field(email, { email = it.trim() }, "Email", keyboardType = KeyboardType.Email)
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            info?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            Button({ run { repo.signIn(email, password) } }, Modifier.fillMaxWidth(), enabled = ready) { Text("Accedi") }
            OutlinedButton({ run { repo.signUp(email, password) } }, Modifier.fillMaxWidth(), enabled = ready) { Text("Registrati") }
            // The confirmation text is set only after resetPassword returns; if the call throws,
            // run shows the error instead.
            TextButton({ run { repo.resetPassword(email); info = "Ti abbiamo inviato un'email per reimpostare la password." } },
                enabled = !busy && email.isNotBlank()) { Text("Password dimenticata?") }
            Text("oppure", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The social buttons get setters for busy and error instead of using run, so they
            // disable the form and report failures on the same line.
            SocialButtons(enabled = !busy, onBusy = { busy = it }, onError = { error = it })
        }
    }
}
