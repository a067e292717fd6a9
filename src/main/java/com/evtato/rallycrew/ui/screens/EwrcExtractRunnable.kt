/*
 * Runnable that, when run, calls extractEwrcPage with its WebView, URL, shared attempt counter,
 * finished flag and continuation, unless the flag is already set.
 */
package com.evtato.rallycrew.ui.screens

import android.webkit.WebView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

internal class EwrcExtractRunnable(
    private val finished: Ref.BooleanRef,
    private val wv: WebView,
    private val url: String,
    private val attempts: Ref.IntRef,
    private val cont: CancellableContinuation<EwrcData?>
) : Runnable {
    override fun run() {
        // The flag is read at run time, so a delayed post does nothing once it has been set.
        if (!finished.element) extractEwrcPage(wv, url, attempts, finished, cont)
    }
}
