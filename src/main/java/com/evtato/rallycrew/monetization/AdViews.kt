/*
 * Compose UI for banner ads and the one-time ad-removal purchase. Both composables read StateFlows
 * from Monetization through collectAsState, so they recompose whenever purchase, price or consent
 * state changes. AdBanner measures its available width and builds a platform AdView sized as an
 * anchored adaptive banner, then destroys it when it leaves composition. RemoveAdsCard switches
 * between a thank-you row and the purchase offer, sends buy and restore requests to Monetization,
 * and reports their results with toasts.
 */
package com.evtato.rallycrew.monetization

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.evtato.rallycrew.BuildConfig
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * Banner pubblicitario a tutta larghezza. Non viene mostrato se la pubblicita'
 * e' stata rimossa o se gli annunci non possono essere mostrati.
 */
@Composable
fun AdBanner(modifier: Modifier = Modifier) {
    val removed by Monetization.adsRemoved.collectAsState()
    val canShowAds by Monetization.canShowAds.collectAsState()
    // The early return emits nothing, so if ads get removed while the banner is visible, the
    // AndroidView leaves composition and onRelease destroys the AdView.
    if (removed || !canShowAds) return

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // maxWidth is in dp, and toInt truncates the fraction, so 411.4 dp becomes 411. That
        // whole-dp width is what the adaptive size call receives.
        val width = maxWidth.value.toInt()
        // The factory runs once for this AndroidView instance and there is no update block, so the
        // width, size and first ad request are fixed when the view is created.
        AndroidView(
            factory = { ctx ->
                AdView(ctx).apply {
                    setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx, width))
                    adUnitId = BuildConfig.ADMOB_BANNER_ID
                    loadAd(AdRequest.Builder().build())
                }
            },
            onRelease = { it.destroy() },
        )
    }
}

/**
 * Mostra l'offerta di rimozione della pubblicita' con il ripristino acquisti,
 * oppure lo stato attivo se gia' acquistata.
 */
@Composable
fun RemoveAdsCard() {
    val context = LocalContext.current
    // This cast throws if LocalContext is not itself an Activity, so the card must be hosted
    // directly in an Activity's composition.
    val activity = context as Activity
    val removed by Monetization.adsRemoved.collectAsState()
    val price by Monetization.price.collectAsState()
    val privacyRequired by Monetization.privacyOptionsRequired.collectAsState()

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (removed) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Favorite, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Text("  Grazie per il supporto! La pubblicità è rimossa.", fontWeight = FontWeight.SemiBold)
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Block, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Text("  Togli la pubblicità", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                }
                // price is null until Monetization supplies it. Until then both this text and the
                // button show the fixed fallback amount.
                Text(
                    "Con un unico pagamento di ${price ?: "1,99 €"} niente più annunci, per sempre. Ci aiuti anche a tenere RallyCrew gratuita per tutti.",
                    style = MaterialTheme.typography.bodyMedium
                )
                // buy returns a nullable message. A non-null value is shown as a long toast, and
                // null shows nothing.
                Button(
                    onClick = {
                        Monetization.buy(activity)?.let { err ->
                            Toast.makeText(context, err, Toast.LENGTH_LONG).show()
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Rimuovi la pubblicità · ${price ?: "1,99 €"}") }

                // restore reports through a boolean callback, and the toast text is chosen from
                // that result.
                TextButton(onClick = {
                    Monetization.restore { ok ->
                        Toast.makeText(
                            context,
                            if (ok) "Acquisto ripristinato" else "Nessun acquisto trovato",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }) { Text("Ripristina acquisti") }
            }

            // This sits outside the removed/not-removed branch, so the privacy settings button
            // appears in both states whenever Monetization flags it as required.
            if (privacyRequired) {
                TextButton(onClick = { Monetization.showPrivacyOptions(activity) }) {
                    Text("Impostazioni privacy")
                }
            }
        }
    }
}
