/*
 * Renders the body of a two-step phone verification dialog from state the caller owns. While
 * verificationId is null it collects a phone number, and otherwise it collects the SMS code. It
 * writes only phone and code, and both are filtered as they are typed. verificationId, busy and
 * error are only read here, so whoever sends the SMS and checks the code must set them.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
private fun PhoneVerificationDialogContent(
    verificationId: MutableState<String?>,
    phone: MutableState<String>,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Branches on verificationId: null shows the phone step, and any non-null value shows the
        // code step.
        if (verificationId.value == null) {
            Text("Ti invieremo un SMS con un codice di 6 cifre.")
            // Input keeps only digits, '+' and spaces, so pasting "+39 333-123.4567" stores "+39
            // 3331234567".
            OutlinedTextField(
                value = phone.value,
                onValueChange = { v -> phone.value = v.filter { it.isDigit() || it == '+' || it == ' ' } },
                label = { Text("Cellulare (es. 333 1234567)") },
                // Shows the default country prefix while the number has none of its own
                prefix = { if (!phone.value.trim().startsWith("+")) Text("+39 ") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )
        } else {
            Text("Codice inviato a ${phone.value.e164()}.")
            // Non-digits are dropped and the result is cut to six characters, so pasting "12 34
            // 567" yields "123456".
            OutlinedTextField(
                value = code.value,
                onValueChange = { v -> code.value = v.filter { it.isDigit() }.take(6) },
                label = { Text("Codice SMS") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
        }
        // The spinner and the error line show under whichever step is active.
        if (busy.value) CircularProgressIndicator(Modifier.size(24.dp))
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
