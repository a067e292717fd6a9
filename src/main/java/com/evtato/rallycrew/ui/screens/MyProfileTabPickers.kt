package com.evtato.rallycrew.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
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
    pickAvatar: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri>,
    pickCover: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri>,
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
