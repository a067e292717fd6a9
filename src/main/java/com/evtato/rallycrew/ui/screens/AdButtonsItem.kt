/*
 * Renders a list item with two stacked buttons, each the full width of the item, that let the user
 * choose which kind of ad to start. The filled button offers the user as a navigator and the
 * outlined one looks for a navigator. The matching AdType is handed to the callback and nothing
 * else happens here.
 */
package com.evtato.rallycrew.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evtato.rallycrew.data.AdType

/**
 * Implements the composable function type that takes LazyItemScope, so an instance can be supplied
 * as a lazy list item's content.
 */
internal class AdButtonsItem(private val onCandidate: (AdType) -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The onClick lambda is remembered with onCandidate as its key, so recomposition
            // reuses it and a new lambda is built only when a different callback instance arrives.
            Button(
                onClick = remember(onCandidate) { { onCandidate(AdType.NAVIGATORE_DISPONIBILE) } },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                content = { Text("Sono navigatore — mi rendo disponibile con un pilota") }
            )
            // It has the same full width and 52dp height as the button above, and only the
            // outlined style and the AdType it sends differ.
            OutlinedButton(
                onClick = remember(onCandidate) { { onCandidate(AdType.CERCO_NAVIGATORE) } },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                content = { Text("Sono pilota — cerco un navigatore") }
            )
        }
    }
}
