/*
 * Provides the call button's label, a phone icon followed by text, as a RowScope lambda for a
 * Material button's content slot.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ProfileCallButtonContent {
    /**
     * The leading space in the text is the only gap between icon and label, and the icon is
     * explicitly shrunk to 18dp.
     */
    val content: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Call,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text(
            text = " Chiama",
        )
    }
}
