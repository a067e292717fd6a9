package com.evtato.rallycrew

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.evtato.rallycrew.monetization.Monetization
import com.evtato.rallycrew.ui.theme.RallyCrewTheme
import com.evtato.rallycrew.ui.theme.isAppInDarkTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bordo a bordo: l'app disegna dietro status bar e nav bar.
        enableEdgeToEdge()
        // Se l'apertura arriva da una notifica o da un deep link, salva chat/route in attesa.
        handleIntent(intent)
        // Richiesta del consenso e avvio della pubblicità.
        Monetization.requestConsentAndStartAds(this)
        setContent {
            // La barra di stato segue il tema effettivo dell'app (toggle light/dark).
            val dark = isAppInDarkTheme()
            // Keyed on dark, so the bar styles are reapplied on every theme toggle. The light
            // style keeps dark icons readable on the transparent bars. Nothing to undo on dispose.
            androidx.compose.runtime.DisposableEffect(dark) {
                val style = if (dark) {
                    SystemBarStyle.dark(Color.TRANSPARENT)
                } else {
                    SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                }
                enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
                onDispose {}
            }
            RallyCrewTheme { RallyCrewApp() }
        }
    }
    // Intent ricevuto con l'app già aperta.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Runs after the extras, so a /c or /g deep link overrides a "route" extra. Links with fewer
     * than two segments or another prefix leave the pending values unchanged.
     */
    private fun handleIntent(intent: Intent?) {
        intent?.getStringExtra("chatId")?.let { RallyCrewApp.pendingChatId.value = it }
        intent?.getStringExtra("route")?.let { RallyCrewApp.pendingRoute.value = it }
        // Deep link /c/<code> → annuncio, /g/<code> → evento.
        intent?.data?.pathSegments?.takeIf { it.size >= 2 }?.let { seg ->
            when (seg[0]) {
                "c" -> RallyCrewApp.pendingRoute.value = "ad/${seg[1]}"
                "g" -> RallyCrewApp.pendingRoute.value = "event/${seg[1]}"
            }
        }
    }
}
