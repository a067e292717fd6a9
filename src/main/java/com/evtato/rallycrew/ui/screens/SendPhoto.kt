/*
 * Decodes the picked image off the main thread, encodes it as JPEG and uploads it, then reports
 * any error by toast and clears the caller's sending flag.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.util.loadImage

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Comprime in JPEG e invia una foto alla chat. */
internal suspend fun sendPhoto(
    repo: Repository, chatId: String, context: Context, uri: Uri, sending: MutableState<Boolean>
) {
    try {
        val bytes = withContext(Dispatchers.IO) {
            // A null bitmap becomes an error, so unreadable images reach the toast below.
            loadImage(context, uri, 1600)?.let { bmp ->
                ByteArrayOutputStream().also { out ->
                    bmp.compress(Bitmap.CompressFormat.JPEG, 82, out)
                }.toByteArray()
            }
        } ?: error("immagine non leggibile")
        repo.sendImage(chatId, bytes)
    } catch (e: Exception) {
        Toast.makeText(context, "Foto non inviata: ${e.message}", Toast.LENGTH_LONG).show()
    }
    // Reached after success or any caught exception, so the sending flag resets.
    sending.value = false
}
