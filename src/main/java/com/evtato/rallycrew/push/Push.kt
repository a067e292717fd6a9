package com.evtato.rallycrew.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.evtato.rallycrew.RallyCrewApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

/** Canale delle notifiche di RallyCrew (messaggi e gare seguite). */
const val CHANNEL_ID = "rallycrew"

/** Crea il canale delle notifiche (ripeterlo non cambia nulla). */
fun createNotificationChannel(context: Context) {
    val channel = NotificationChannel(CHANNEL_ID, "Messaggi e gare", NotificationManager.IMPORTANCE_HIGH)
    NotificationManagerCompat.from(context).createNotificationChannel(channel)
}

/** Registra il token FCM di questo dispositivo per l'utente. Senza app Firebase (demo) non fa nulla;
 *  un errore (rete…) non ferma l'app: il token arriverà di nuovo con onNewToken. */
suspend fun registerCurrentToken() {
    runCatching { RallyCrewApp.repository.registerPushToken(FirebaseMessaging.getInstance().token.await()) }
}
