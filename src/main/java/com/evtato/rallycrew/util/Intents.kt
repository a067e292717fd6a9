package com.evtato.rallycrew.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Avvia l'intent; senza un'app che lo gestisca mostra un avviso invece di chiudersi. */
private fun Context.launch(intent: Intent) {
    try {
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, "Nessuna app per aprire il contenuto.", Toast.LENGTH_SHORT).show()
    }
}

/** Apre un indirizzo web (o un link t.me, market://…) con l'app predefinita. */
fun openUrl(context: Context, url: String) = context.launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

/** Prepara una mail nell'app di posta. */
fun sendEmail(context: Context, to: String, subject: String, body: String) = context.launch(
    Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        .putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
        .putExtra(Intent.EXTRA_SUBJECT, subject)
        .putExtra(Intent.EXTRA_TEXT, body)
)

/** Apre il compositore telefonico sul numero. */
fun callPhone(context: Context, phone: String) = context.launch(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.filter { it.isDigit() || it == '+' }}")))

/** Apre WhatsApp sul numero (prefisso italiano se manca) con un testo già scritto. */
fun openWhatsApp(context: Context, phone: String, text: String) {
    val digits = phone.filter { it.isDigit() }
    val number = if (phone.trim().startsWith("+") || digits.startsWith("39") && digits.length > 10) digits else "39$digits"
    openUrl(context, "https://wa.me/$number?text=${Uri.encode(text)}")
}
