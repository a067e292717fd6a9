/*
 * Provides the edit-profile button's label, an edit icon at default size followed by text whose
 * leading spaces act as the gap, as a RowScope lambda for a button's content slot.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ProfileEditButtonContent {
    val content: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = null,
        )
        Text("  Modifica profilo")
    }
}
