package com.evtato.rallycrew.ui.screens

import android.graphics.Bitmap
import com.evtato.rallycrew.data.Repository
import com.evtato.rallycrew.util.decodeJpeg
import java.net.URL

internal suspend fun loadRepositionBitmap(repo: Repository, kind: String, current: String): Bitmap? {
    // Falls back to downloading the currently shown image when no stored source exists
    val src = repo.loadProfileImageSource(kind)
        ?: runCatching { URL(current).readBytes() }.getOrNull()
    // A failed download becomes null, and with no bytes the result is null.
    return src?.decodeJpeg()
}
