/*
 * Loads a picked image URI into a bitmap, returning null instead of throwing when loading fails.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.evtato.rallycrew.util.loadImage

internal fun loadPickedBitmap(context: Context, uri: Uri, kind: String): Bitmap? = runCatching {
    // Avatars pass 1400 to loadImage; every other kind passes 2400.
    loadImage(context, uri, if (kind == "avatar") 1400 else 2400)
}.getOrNull()
