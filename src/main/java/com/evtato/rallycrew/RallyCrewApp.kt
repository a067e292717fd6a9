package com.evtato.rallycrew

import android.app.Application
import android.os.Build
import com.evtato.rallycrew.data.DemoRepository
import com.evtato.rallycrew.data.FirebaseRepository
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.data.SocialAuth
import com.evtato.rallycrew.monetization.Monetization
import com.evtato.rallycrew.push.createNotificationChannel
import com.evtato.rallycrew.ui.theme.ThemePrefs
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.flow.MutableStateFlow

class RallyCrewApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Prima di tutto, il tema salvato.
        ThemePrefs.init(this)
        // Autenticazione social.
        SocialAuth.init(this)
        // Canale delle notifiche push.
        createNotificationChannel(this)
        // Inizializza la pubblicità.
        Monetization.init(this)
        // Avvia Firebase se possibile; altrimenti demo locale.
        val firebase = FirebaseApp.getApps(this).firstOrNull() ?: FirebaseApp.initializeApp(this)
        // In modalità test (Robolectric) si usa la demo.
        val isRobolectric = Build.FINGERPRINT == "robolectric"
        // firebase is null only when no app exists and initializeApp finds no config. In that
        // case, or under Robolectric, the demo is used.
        repository = if (firebase != null && !isRobolectric) FirebaseRepository() else DemoRepository()
    }

    /**
     * The flows keep only the latest value, so a newer intent replaces one not yet consumed. They
     * live as long as the process, not the activity.
     */
    companion object {
        /**
         * Assigned only in onCreate. Reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var repository: Repository
            private set
        /**
         * chatId in attesa di apertura, impostato da MainActivity dall'intent.
         */
        val pendingChatId = MutableStateFlow<String?>(null)

        /**
         * Route in attesa di consumo: da intent di notifica o deep link /c|g/<code>.
         */
        val pendingRoute = MutableStateFlow<String?>(null)

        /**
         * Chat attualmente aperta.
         */
        val openChatId = MutableStateFlow<String?>(null)
    }
}
