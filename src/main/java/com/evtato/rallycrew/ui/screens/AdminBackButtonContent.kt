/*
 * Draws a back-arrow icon button that calls onBack when tapped; the Italian content description is
 * what accessibility services read.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class AdminBackButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    fun invoke() {
        // Each click runs onBack once, passed through unchanged.
        IconButton(onClick = onBack) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Indietro"
            )
        }
    }
}
