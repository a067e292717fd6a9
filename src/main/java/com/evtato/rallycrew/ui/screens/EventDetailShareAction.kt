/*
 * Shares an event along with counts of two ad types from the current ads list, attaching the
 * event's logo when one is returned.
 */
package com.evtato.rallycrew.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.State
import com.evtato.rallycrew.data.Ad
import com.evtato.rallycrew.data.AdType
import com.evtato.rallycrew.data.RallyEvent
import com.evtato.rallycrew.util.downloadLogo
import com.evtato.rallycrew.util.shareEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Scarica il logo in background e condivide l'evento con i conteggi degli annunci.
internal class EventDetailShareAction(
    private val context: Context,
    private val ev: RallyEvent,
    private val ads: State<List<Ad>>
) {
    suspend operator fun invoke() {
        // The download runs on the IO dispatcher; execution then returns to the caller's context
        // for sharing.
        val logo: Bitmap? = withContext(Dispatchers.IO) { downloadLogo(ev.logoUrl) }
        // Counts are read from the ads state at call time: NAVIGATORE_DISPONIBILE ads first, then
        // CERCO_NAVIGATORE ones.
        shareEvent(context, ev,
            ads.value.count { it.type == AdType.NAVIGATORE_DISPONIBILE },
            ads.value.count { it.type == AdType.CERCO_NAVIGATORE }, logo)
    }
}
