package com.evtato.rallycrew.util

object Constants {
    /** Lunghezza massima dei dettagli di una candidatura. */
    const val MAX_AD_DESCRIPTION = 800
}
