/*
 * Provides the admin-panel button's label, an admin icon followed by text, as a RowScope lambda
 * for a button's content slot; the text's leading spaces serve as the gap after the icon.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ProfileAdminButtonContent {
    val content: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.AdminPanelSettings,
            contentDescription = null,
        )
        Text("  Pannello admin")
    }
}
