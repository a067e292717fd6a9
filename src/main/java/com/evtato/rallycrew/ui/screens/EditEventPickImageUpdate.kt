/*
 * Suspending step that turns a picked image Uri into a bitmap and stores it in the shared new-logo
 * state.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.evtato.rallycrew.util.loadImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Carica in background l'immagine scelta, ridimensionata, come nuovo logo.
internal class EditEventPickImageUpdate(
    private val context: Context,
    private val uri: Uri?,
    private val newLogo: MutableState<Bitmap?>
) {
    suspend operator fun invoke() {
        // Decoding runs on the IO dispatcher; a null Uri stores null, clearing any earlier pick.
        newLogo.value = withContext(Dispatchers.IO) { uri?.let { loadImage(context, it, 512) } }
    }
}
