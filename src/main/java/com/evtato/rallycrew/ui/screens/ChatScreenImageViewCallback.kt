package com.evtato.rallycrew.ui.screens

import androidx.compose.runtime.MutableState

// Preview full screen per le immagini
internal fun ChatScreenImageViewCallback(
    viewImage: MutableState<String?>
) = { url: String -> viewImage.value = url }
