package com.evtato.rallycrew.ui.screens

import android.webkit.WebView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

/**
 * Legge la pagina caricata con EXTRACT_JS. Senza gare riprova dopo 3 s; alla quarta lettura
 * consegna l'ultimo risultato (anche starts = 0, o null).
 */
internal fun extractEwrcPage(
    wv: WebView,
    url: String,
    attempts: Ref.IntRef,
    finished: Ref.BooleanRef,
    cont: CancellableContinuation<EwrcData?>,
) {
    wv.evaluateJavascript(EXTRACT_JS) { raw ->
        val data = parseEwrc(raw, url)
        // Every completed read counts, including reads that fail to parse.
        attempts.element++
        if ((data != null && data.starts != 0) || attempts.element >= 4) {
            finishEwrc(finished, wv, cont, data)
        } else {
            wv.postDelayed(EwrcExtractRunnable(finished, wv, url, attempts, cont), 3_000)
        }
    }
}

/** Chiude la lettura una sola volta: ferma e distrugge la WebView, poi consegna il risultato. */
internal fun finishEwrc(
    finished: Ref.BooleanRef,
    wv: WebView,
    cont: CancellableContinuation<EwrcData?>,
    data: EwrcData?,
) {
    if (finished.element) return
    finished.element = true
    wv.stopLoading()
    wv.destroy()
    if (cont.isActive) cont.resume(data) { }
}
