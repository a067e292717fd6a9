/*
 * Shows the text for an ad's visibility toggle inside a row: "Nascondi" while the ad is open,
 * otherwise "Ripubblica".
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.evtato.rallycrew.data.Ad

internal class AllAdsToggleLabel(
    private val ad: Ad,
) {
    @Composable
    fun RowScope.invoke() = Text(
        if (ad.open) "Nascondi" else "Ripubblica"
    )
}
