/*
 * Provides icon-only content for changing the profile cover; with no text beside it, the icon
 * carries its own content description.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ProfileCoverIconContent {
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.PhotoCamera,
            contentDescription = "Cambia copertina",
        )
    }
}
