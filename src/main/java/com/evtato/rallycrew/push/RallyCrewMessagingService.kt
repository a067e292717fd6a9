package com.evtato.rallycrew.push

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.evtato.rallycrew.MainActivity
import com.evtato.rallycrew.R
import com.evtato.rallycrew.RallyCrewApp
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking

/** Riceve i push: nuovi token e messaggi, mostrati come notifica che apre la chat (o la route). */
class RallyCrewMessagingService : FirebaseMessagingService() {
    // Chiamato su un thread di lavoro del servizio: si può attendere.
    override fun onNewToken(token: String) {
        runBlocking { runCatching { RallyCrewApp.repository.registerPushToken(token) } }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val chatId = message.data["chatId"]
        // La chat aperta mostra già il messaggio.
        if (chatId != null && chatId == RallyCrewApp.openChatId.value) return
        val intent = Intent(this, MainActivity::class.java)
        if (chatId != null) intent.putExtra("chatId", chatId) else message.data["route"]?.let { intent.putExtra("route", it) }
        val id = (chatId ?: message.data["route"]).hashCode()
        val tap = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(message.notification?.title ?: message.data["title"])
            .setContentText(message.notification?.body ?: message.data["body"])
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(this).notify(id, notification)
    }
}
