package com.evtato.rallycrew.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.data.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Voci del tab Profilo per l'immagine di tipo [kind]: riposiziona quella attuale
 * oppure scegline una nuova. Entrambe chiudono prima la scelta (chooseFor = null).
 */
@Composable
fun MyProfileTabPickers(
    scope: CoroutineScope,
    repository: Repository,
    context: Context,
    kind: String,
    pickAvatar: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickCover: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    imageOnly: PickVisualMediaRequest,
    chooseFor: MutableState<String?>,
    profile: MutableState<UserProfile?>,
    uploading: MutableState<Boolean>,
    adjust: MutableState<Triple<String, Bitmap, Boolean>?>,
) {
    Column {
        ListItem(
            headlineContent = { Text("Riposiziona") },
            modifier = Modifier.clickableItem {
                // Clearing chooseFor first dismisses the chooser, so it is already gone before the
                // repositioning starts, whatever that step does next.
                chooseFor.value = null
                repositionCurrent(scope, profile, uploading, context, repository, adjust, kind)
            },
        )
        ListItem(
            headlineContent = { Text("Scegli una nuova") },
            modifier = Modifier.clickableItem {
                // Cleared before pickNew for the same reason: the chooser must not stay open
                // behind the system media picker.
                chooseFor.value = null
                // Both launchers are passed along with kind, so this item works the same for any
                // image kind.
                pickNew(pickAvatar, pickCover, imageOnly, kind)
            },
        )
    }
}

// Scelta nuova: apre il picker di sistema, poi passa alla regolazione.
fun pickNew(
    pickAvatar: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickCover: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    imageOnly: PickVisualMediaRequest,
    kind: String,
) {
    if (kind == "avatar") pickAvatar.launch(imageOnly) else pickCover.launch(imageOnly)
}

// Riposiziona la foto già pubblicata: la riscarica e riapre la regolazione
// senza ri-caricare un originale.
fun repositionCurrent(
    scope: CoroutineScope,
    profile: MutableState<UserProfile?>,
    uploading: MutableState<Boolean>,
    context: Context,
    repository: Repository,
    adjust: MutableState<Triple<String, Bitmap, Boolean>?>,
    kind: String,
) {
    // With no profile or no URL, currentUrl is empty and only the stored source can be used.
    val currentUrl = if (kind == "avatar") profile.value?.photoUrl ?: "" else profile.value?.coverUrl ?: ""
    // The download reuses the uploading flag, so the header spinner covers it and the edit
    // buttons are blocked.
    uploading.value = true
    scope.launch {
        val bmp = withContext(Dispatchers.IO) {
            // The stored original comes first, then the published image; a failed download and
            // undecodable bytes both give null.
            runCatching { loadRepositionBitmap(repository, kind, currentUrl) }.getOrNull()
        }
        // The flag is cleared before either branch, so the spinner stops both when the crop
        // dialog opens and when the toast appears.
        uploading.value = false
        if (bmp == null) {
            Toast.makeText(context, "Foto non disponibile, scegline una nuova", Toast.LENGTH_LONG).show()
        } else {
            // false marks a reposition, so no original bitmap is uploaded with the new crop.
            adjust.value = Triple(kind, bmp, false)
        }
    }
}
